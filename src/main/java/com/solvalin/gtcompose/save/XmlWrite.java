/*
 * Writes XML to an OutputStream as it goes. Each tag's text is assembled in _stringBuilder, then
 * encoded as UTF-8 and written when the start tag closes, a tag ends, or text is added. Open
 * element names are stacked in _tags, with _tag holding the innermost, so endTag knows what to
 * close. Callers use startTag, then addAttribute, then closeTag with children and endTag, or
 * closeAndEndTag for an empty element. Stream errors are kept for checkError, not thrown, and no
 * indentation or line breaks are written.
 */
package com.solvalin.gtcompose.save;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Простейший XmlWrite для сохранения гитарных табулатур
 */
public class XmlWrite
{
    private StringBuilder _stringBuilder = new StringBuilder();
    private StringBuilder _escape = new StringBuilder();
    private OutputStream _outputStream = null;
    /**
     * Innermost open element name; when null, closeTag, closeAndEndTag, endTag and value do
     * nothing.
     */
    private String _tag = null;
    /**
     * True from startTag until the start tag is closed; attributes are accepted only then, and
     * text only outside it.
     */
    private boolean _insideTag = false;
    private ArrayList<String> _tags = new ArrayList<String>();
    /**
     * Last write failure; a later failure replaces an earlier one.
     */
    private IOException _error = null;

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    public XmlWrite(OutputStream stream) {
        super();
        _outputStream = stream;
    }

    private void addTag(String tag) {
        _tags.add(tag);
    }

    /**
     * Pops the innermost name and makes its parent current; e.g. with song, takt, note open, _tag
     * becomes takt. Popping the last name leaves _tag null.
     */
    private void removeTag() {
        _tag = null;
        int size = _tags.size();
        if (size <= 0) {
            return;
        }
        _tags.remove(size - 1);
        size = _tags.size();
        if (size <= 0) {
            return;
        }
        _tag = _tags.get(size - 1);
    }

    /**
     * getBytes with a charset name declares a checked exception, hence the first catch; a stream
     * failure is recorded rather than thrown.
     */
    public void writeHeader() {
        byte[] b = null;
        try {
            b = XML_HEADER.getBytes("UTF-8");
        }catch (Throwable t) {
            ;
        }
        if (b != null) {
            try {
                _outputStream.write(b);
            } catch (IOException e) {
                e.printStackTrace();
                _error = e;
            }
        }
    }

    /**
     * Discards any pending text, then begins <tag without writing it yet. The name is pushed at
     * once so that a later endTag closes it.
     */
    public void startTag(String tag) {
        clearBuilder();
        if (tag == null) {
            return;
        }
        _tag = tag;
        _stringBuilder.append("<");
        _stringBuilder.append(_tag);

        _insideTag = true;

        addTag(tag);
    }

    /**
     * Закрываем и завершаем тэг, например:
     * <R name="v" type="z"/>
     */
    public void closeAndEndTag() {
        if (_tag == null) {
            return;
        }
        _stringBuilder.append("/>");
        removeTag();
        _insideTag = false;
        writeBuilder();
    }

    /**
     * Заносим пустой тэг
     */
    public void putTag(String tag) {
        startTag(tag);
        closeAndEndTag();
    }

    /**
     * Writes the start tag with its attributes, leaving the element open on the stack for
     * children.
     */
    public void closeTag() {
        if (_tag == null) {
            return;
        }
        _stringBuilder.append(">");
        _insideTag = false;
        writeBuilder();
    }

    /**
     * Writes </name> for the innermost element and pops it, so the next endTag closes its parent.
     */
    public void endTag() {
        clearBuilder();
        if (_tag == null) {
            return;
        }
        clearBuilder();
        _stringBuilder.append("</");
        _stringBuilder.append(_tag);
        _stringBuilder.append(">");
        removeTag();
        _insideTag = false;
        writeBuilder();
    }

    /**
     * Null or empty values are skipped, so that attribute is absent from the file. Example: Rock &
     * Roll becomes title="Rock &amp; Roll".
     */
    public void addAttribute(String name, String value) {
        if (!_insideTag) {
            return;
        }
        if (name == null) {
            return;
        }
        if (value == null) {
            return;
        }
        String sv = escapeString(value);
        if (sv.length() <= 0) {
            return;
        }
        _stringBuilder.append(" ");
        _stringBuilder.append(name);
        _stringBuilder.append("=\"");
        _stringBuilder.append(sv);
        _stringBuilder.append("\"");
    }

    /**
     * Integers are always written, zero and negatives included.
     */
    public void addAttribute(String name, int value) {
        if (!_insideTag) {
            return;
        }
        if (name == null) {
            return;
        }
        _stringBuilder.append(" ");
        _stringBuilder.append(name);
        _stringBuilder.append("=\"");
        _stringBuilder.append(value);
        _stringBuilder.append("\"");
    }

    /**
     * Добавляет string value между стартовым и конечным тэгом
     */
    public void value(String value) {
        // Text is written straight after a closed start tag and is escaped like attribute values.
        if (_insideTag) {
            return;
        }
        if (_tag == null) {
            return;
        }
        if (value == null) {
            return;
        }
        String sv = escapeString(value);
        if (sv.length() <= 0) {
            return;
        }
        clearBuilder();
        _stringBuilder.append(sv);
        writeBuilder();
    }

    /**
     * The builder is cleared even when the write fails, so later fragments still go out.
     */
    private void writeBuilder() {
        int len = _stringBuilder.length();
        if (len <= 0) {
            return;
        }
        String str = _stringBuilder.toString();
        byte[] b = null;
        try {
            b = str.getBytes("UTF-8");
        }catch (Throwable t) {
            ;
        }
        if (b != null) {
            try {
                _outputStream.write(b);
            } catch (IOException e) {
                e.printStackTrace();
                _error = e;
            }
        }
        clearBuilder();
    }

    /**
     * Throws the error the stream gave while writing, if any
     */
    public void checkError() throws IOException {
        // _error is never reset, so every later call throws the same exception.
        if (_error != null) {
            throw _error;
        }
    }

    private void clearBuilder() {
        int len = _stringBuilder.length();
        if (len <= 0) {
            return;
        }
        _stringBuilder.delete(0, len);
    }

    private void clearEscapeBuilder() {
        int len = _escape.length();
        if (len <= 0) {
            return;
        }
        _escape.delete(0, len);
    }

    /**
     * Возвращает экранированную строку, что бы можно было безопасно включить
     * ее в XML.
     * @param input
     * 		The input string.
     * @return The Xml-safe string.
     */
    private String escapeString(String input) {
        // Returns the input itself when nothing needs escaping. Otherwise it fills the shared
        // _escape buffer; toString copies the result out so the buffer can be reused. Example: a"b
        // becomes a&quot;b.
        if (input == null) {
            return input;
        }
        if (!needEscape(input)) {
            return input;
        }
        clearEscapeBuilder();

        for (int i = 0, len = input.length(); i < len; i++) {
            char c = input.charAt(i);
            switch(c) {
                case '<':
                    _escape.append("&lt;");
                    break;
                case '>':
                    _escape.append("&gt;");
                    break;
                case '\"':
                    _escape.append("&quot;");
                    break;
                case '&':
                    _escape.append("&amp;");
                    break;
                case '\'':
                    _escape.append("&apos;");
                    break;
                default:
                    _escape.append(c);
            }
        }

        return _escape.toString();
    }

    /***
     * Проверяет, нужно ли экранировать специальные символы в строке, которая является XmlWrite
     * значения атрибута.
     * @param input
     * @return true, если строка содержит символы, требующие экранирования
     */
    private boolean needEscape(String input) {
        // Stops at the first of the five characters that escapeString replaces.
        for (int i = 0, len = input.length(); i < len; i++) {
            char c = input.charAt(i);
            switch(c) {
                case '<':
                case '>':
                case '\"':
                case '&':
                case '\'':
                    return true;
            }
        }

        return false;
    }
}
