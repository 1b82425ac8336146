/*
 * Character conversions chosen by the LANG parameter. Each line arrives one byte per char, so the
 * chars are turned back into the bytes that the server sent and decoded in the right charset.
 */
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Languages {
  // LANG=3: the bytes are UTF-8, e.g. the chars 0xC3 0xB1 give "ñ"
  public String DameStringUnicode(String stringTmp) {
    return new String(stringTmp.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }
  // LANG=4: the bytes are GB2312, the character set of the ST7920 LCD controller's font
  public String DameStringUnicodeFromST7920(String stringTmp) {
    return new String(stringTmp.getBytes(StandardCharsets.ISO_8859_1), Charset.forName("GB2312"));
  }
}
