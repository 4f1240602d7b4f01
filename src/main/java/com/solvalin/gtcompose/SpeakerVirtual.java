/*
 * Works like the high-band virtual speaker: it adds a multi-tap echo to a block of samples in
 * place. It has eleven filters, and their taps are read in two groups. set() must run before
 * process(), because process() reads _inputHistory.length with no null check. Each sample is
 * stored at 0.8 in a circular history of sample_rate*4 entries. Six taps spaced r2 apart start at
 * offset1, and three more start at offset3; each tap passes through its own filter with its own
 * weight. The weighted sum is mixed with the dry signal, filtered per even/odd index, and its peak
 * is kept in _maxVal.
 */
package com.solvalin.gtcompose;

public class SpeakerVirtual {
    double []_inputHistory = null;
    int _sample_rate = 44100;
    int _historyOffset = 0;

    AllPassFilterSpeaker []_filters = null;
    int _filtersCount = 11;
    double _feedback = 0.3;

    AllPassFilterLineSpeaker _filtersL = new AllPassFilterLineSpeaker(2);
    AllPassFilterLineSpeaker _filtersR = new AllPassFilterLineSpeaker(2);

    double _maxVal = 0.0f;

    public SpeakerVirtual() {
        createFilters();
    }

    /**
     * Indices 0 to 7 get delays stepping from 110/rate by (520-110)/11/rate. At 44100 that is
     * about 0.00249 plus t times 0.00085. Indices 8, 9 and 10 are then overridden with the fixed
     * values 4200, 5000 and 6000 divided by the rate.
     */
    void createFilters() {
        double min = 110.0 / _sample_rate;
        double max = 520.0 / _sample_rate;
        double p1 = 4200.0 / _sample_rate;
        double p2 = 5000.0 / _sample_rate;
        double p3 = 6000.0 / _sample_rate;

        _filters = new AllPassFilterSpeaker[_filtersCount];
        double range = max - min;

        for(int t=0;t<_filtersCount;t++) {
            AllPassFilterSpeaker a = new AllPassFilterSpeaker(2);
            double val = min + (double)t * range / (double)_filtersCount;
            if(t == 8) val = p1;
            else if(t == 9) val = p2;
            else if(t == 10) val = p3;
            a.setDelay(val);
            _filters[t] = a;
        }
    }

    void set(int channels, int sample_rate) {
        _sample_rate = sample_rate;

        // The buffer length and the filter delays both depend on sample_rate, so a rate change
        // must go through here, and this also clears the history and resets the write offset.
        int inputMaxHistory = _sample_rate * 2 * 2;
        _inputHistory = new double[inputMaxHistory];
        for(int t=0;t<inputMaxHistory;t++)
            _inputHistory[t] = 0.0f;
        _historyOffset = 0;

        _filtersL.setDelay(0.2);
        _filtersR.setDelay(0.2);

        createFilters();
    }

    void process(double []data,int length) {
        int inputMaxHistory = _inputHistory.length;
        double inputMaxHistoryf = (double)inputMaxHistory;
        _maxVal = 0.0f;

        // first tap offsets of both tap groups and spacing between taps, in samples
        double offset1 = (double)_sample_rate / 5000.0 * 2.0;
        double offset3 = (double)_sample_rate / 5500.0 * 2.0;
        double r2 = (double)_sample_rate / 4000.0 * 2.0;

        int t = 0;
        for(t =0;t<length;t++) {
            _inputHistory[_historyOffset] = data[t] * 0.8;



            double val = 0.0f;
            double offset2 = offset1;
            // A negative read position wraps by one buffer length, and the cast to int truncates
            // the fractional offset to a whole index.
            double x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[0].process(_inputHistory[(int)x0], t, _feedback) * 0.3;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[5].process(_inputHistory[(int)x0], t, _feedback) * 0.28;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[2].process(_inputHistory[(int)x0], t, _feedback) * 0.2;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[7].process(_inputHistory[(int)x0], t, _feedback) * 0.3;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[1].process(_inputHistory[(int)x0], t, _feedback) * 0.3;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f)
                x0 += inputMaxHistoryf;
            val += _filters[4].process(_inputHistory[(int)x0], t, _feedback) * 0.35;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf)
                offset2 = 0;


            // The second group restarts from offset3 and reads filters 8, 10 and 9 at taps of
            // about 16.04, 38.09 and 60.14 samples back. Their weights of 0.4 to 0.5 are higher
            // than those of the first group.
            offset2 = offset3;
            x0 = _historyOffset - offset2;
            if(x0 < 0.0f) x0 += inputMaxHistoryf;
            val += _filters[8].process(_inputHistory[(int)x0], t, _feedback) * 0.4;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf) offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f) x0 += inputMaxHistoryf;
            val += _filters[10].process(_inputHistory[(int)x0], t, _feedback) * 0.4;
            offset2 += r2;
            if(offset2 >= inputMaxHistoryf) offset2 = 0;

            x0 = _historyOffset - offset2;
            if(x0 < 0.0f) x0 += inputMaxHistoryf;
            val += _filters[9].process(_inputHistory[(int)x0], t, _feedback) * 0.5;
            offset2 += r2;
            if (offset2 >= inputMaxHistoryf) offset2 = 0;



            // Even indices use _filtersL and odd ones _filtersR, matching interleaved two-channel
            // data.
            val += data[t] * 0.65;

            ////// filter
            if(t % 2 == 0)
                data[t] = _filtersL.process(val);
            else
                data[t] = _filtersR.process(val);


            // peak level
            if(data[t] > 0.0f) {
                if(data[t] > _maxVal)
                    _maxVal = data[t];
            } else {
                if(data[t] < -_maxVal)
                    _maxVal = -data[t];
            }

            // The write position advances once per sample and wraps to 0, so the history keeps the
            // most recent sample_rate*4 input values.
            _historyOffset++;
            if(_historyOffset >= inputMaxHistory)
                _historyOffset = 0;
        }
    }

}
