/*
 * Round-trip tests of QrEncoder and QrDecoder under Robolectric: text is encoded to a bit matrix,
 * drawn to pixels by image(), binarized, and decoded back, while the error cases check which
 * inputs each side rejects.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
  /**
   * Maps set modules to opaque black and clear ones to opaque white, row by row, so index y *
   * width + x matches the row-major layout RGBLuminanceSource reads.
   */
  private static BinaryBitmap image(BitMatrix m) {
    int[] px = new int[m.getWidth() * m.getHeight()];
    for (int y = 0; y < m.getHeight(); y++) {
      for (int x = 0; x < m.getWidth(); x++) {
        px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px)));
  }

  @Test
  public void encodedTextComesBackThroughDetectorAndPureBarcode() throws Exception {
    String text = "aXA9MTAuMC4wLjUmZGV2PVRW";
    BitMatrix m = new QrEncoder().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    assertEquals(text, new QrDecoder().decode(image(m)).getText());
    // The second pass drops the quiet zone and decodes with the PURE_BARCODE hint, which reads an
    // image holding nothing but the code.
    BitMatrix tight = new QrEncoder().encode(text, BarcodeFormat.QR_CODE, 0, 0,
        Map.of(com.google.zxing.EncodeHintType.MARGIN, 0));
    assertEquals(text, new QrDecoder().decode(image(tight), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
  }

  @Test
  public void errorPaths() {
    QrEncoder encoder = new QrEncoder();
    // Empty text, a format other than QR_CODE, and a negative width are each expected to throw
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> encoder.encode("", BarcodeFormat.QR_CODE, 10, 10));
    assertThrows(IllegalArgumentException.class, () -> encoder.encode("x", BarcodeFormat.EAN_13, 10, 10));
    assertThrows(IllegalArgumentException.class, () -> encoder.encode("x", BarcodeFormat.QR_CODE, -1, 10));
    // A new BitMatrix has every module clear, so this all-white image holds no code and both
    // decoding modes must throw NotFoundException.
    BinaryBitmap blank = image(new BitMatrix(100, 100));
    assertThrows(NotFoundException.class, () -> new QrDecoder().decode(blank));
    assertThrows(NotFoundException.class,
        () -> new QrDecoder().decode(blank, Map.of(DecodeHintType.PURE_BARCODE, true)));
  }
}
