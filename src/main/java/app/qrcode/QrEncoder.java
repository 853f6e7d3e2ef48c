/*
 * Encodes text into a QR code and draws it as a BitMatrix at least as large as requested. encode
 * checks its arguments, takes the error-correction level and quiet-zone width from hints or
 * defaults, and passes the ZXing Encoder's module grid to renderResult, which scales and centres
 * it.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * 二维码写入器：编码内容，并按请求尺寸与留白渲染为位矩阵。
 */
public final class QrEncoder implements Writer {

  public static final int DEFAULT_MARGIN = 4;

  public QrEncoder() {}

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(
      String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
      throws WriterException {
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }
    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }
    // A zero width or height is allowed and makes the output the code's own size plus its quiet
    // zone.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions are too small: " + width + 'x' + height);
    }
    // Defaults are level L and a four-module margin; hint values go through toString, so enums and
    // strings both work, while unknown level names or non-numeric margins throw.
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    int quietZone = DEFAULT_MARGIN;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        errorCorrectionLevel =
            ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }
    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderResult(code, width, height, quietZone);
  }

  public static BitMatrix renderResult(QRCode code, int width, int height, int quietZone) {
    ByteMatrix input = code.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    int qrWidth = inputWidth + (quietZone << 1);
    int qrHeight = inputHeight + (quietZone << 1);
    int outputWidth = Math.max(width, qrWidth);
    int outputHeight = Math.max(height, qrHeight);

    // The scale is the largest whole multiple that fits both axes, and the padding centres the
    // code itself, e.g. a 21-module code, margin 4 and a 100x100 request give qrWidth 29, multiple
    // 3 and leftPadding (100 - 63) / 2 = 18; a 0x0 request gives 29x29, multiple 1 and padding 4.
    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);
    int inputY = 0;
    // Each dark module becomes a multiple-by-multiple square; light modules stay unset.
    for (int outputY = topPadding; inputY < inputHeight; outputY += multiple) {
      int inputX = 0;
      for (int outputX = leftPadding; inputX < inputWidth; outputX += multiple) {
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
        inputX++;
      }
      inputY++;
    }
    return output;
  }

  public QrEncoder(int i) {}
}
