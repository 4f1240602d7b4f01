package com.solvalin.gtcompose.server;

/**
 * Generate CRC code from chosen file content.<br>
 * Dispose one by one if file is large
 */
public class CRCMaker
{
    /**
     * Running CRC value, seeded with 7.
     */
    int _crc = 7;
    private int[] _cache = new int[256];
    public CRCMaker()
    {
        initCache();
    }

    /**
     * Initialize CRC cache
     */
    private void initCache()
    {
        final int cache_length = _cache.length;

        // Each of the 256 byte values is shifted through eight steps with 0xAF as the feedback
        // value; entry 0 stays 0.
        for(int in=0;in<cache_length;in++) {
            int iww = (in << 24);

            for(int bit =0;bit<8;bit++) {
                if((iww & 0x80000000) != 0) {
                    iww = (iww << 1) ^ 0xAF;
                } else  {
                    iww <<= 1;
                }
            }
            _cache[in] = iww & 0xffff;
        }
    }

    /**
     * Add byte buffer to crc value
     *
     * @param buffer
     * @param max_length
     */
    public void addToCRC(byte[] buffer, int max_length)
    {
        int index;

        // A null buffer or a non-positive length leaves the CRC unchanged.
        if(buffer == null)  return;

        if(max_length <= 0)    return;

        if(max_length > buffer.length) max_length = buffer.length;

        for(int indexi =0;indexi<max_length;indexi++) {
            // The shift binds tighter than ^, and & 0xff drops the sign bits of a negative byte.
            index = (_crc >> 24 ^ ((int) buffer[indexi])) & 0xff;

            _crc <<= 8;

            _crc ^= _cache[index];
        }
    }

    public int getCRC()
    {
        return _crc;
    }
}
