/*
 * Reads a QR code from a binarized image into a Result with text, raw bytes, corner points and
 * metadata. With the PURE_BARCODE hint key, sampleGrid samples an unrotated, tightly cropped code
 * module by module, sizing modules through measureModuleSize; otherwise a ZXing Detector locates
 * the code. Both kinds of grid go to the one shared Decoder.
 */
package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

/** 二维码读取器：纯条码提示下直接按模块采样，否则先定位再解码。 */
public class QrDecoder implements Reader {

  /**
   * Zero-length point array used for pure-barcode results, where no corners are located.
   */
  public static final ResultPoint[] EMPTY_ARRAY = new ResultPoint[0];

  /**
   * Reused by every decode call and returned by getDecoder; there is no other instance state, so
   * reset is empty.
   */
  public final Decoder decoder = new Decoder();

  private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
    // A blank image has no set pixels, so these come back null and the method throws.
    int[] leftTopBlack = image.getTopLeftOnBit();
    int[] rightBottomBlack = image.getBottomRightOnBit();
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    float moduleSize = measureModuleSize(leftTopBlack, image);
    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];
    if (left >= right || top >= bottom) {
      throw NotFoundException.getNotFoundInstance();
    }
    int height = bottom - top;
    int matrixWidth = right - left;
    // A non-square box is forced square by moving the right edge to left plus height.
    if (matrixWidth != height) {
      right = left + height;
      if (right >= image.getWidth()) {
        throw NotFoundException.getNotFoundInstance();
      }
    }
    int matrixHeight = height;
    // Module counts round the span over the module size, e.g. span 83 with size 4 gives round(84 /
    // 4) = 21.
    int matrixWidth2 = Math.round((right - left + 1) / moduleSize);
    matrixHeight = Math.round((matrixHeight + 1) / moduleSize);
    if (matrixWidth2 <= 0 || matrixHeight <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    if (matrixHeight != matrixWidth2) {
      throw NotFoundException.getNotFoundInstance();
    }
    // Samples sit half a module in, near module centres; a module size of 4 gives a nudge of 2.
    int nudge = (int) (moduleSize / 2.0f);
    top += nudge;
    left += nudge;
    // If the last column sample would pass the right edge, the grid moves back by the overshoot,
    // up to the nudge at most; e.g. left 12, 21 modules, size 4, right 93 gives 80 + 12 - 93 = -1,
    // so nothing moves.
    int sampleDimension = (int) ((matrixWidth2 - 1) * moduleSize) + left - right;
    if (sampleDimension > 0) {
      if (sampleDimension > nudge) {
        throw NotFoundException.getNotFoundInstance();
      }
      left -= sampleDimension;
    }
    sampleDimension = (int) ((matrixHeight - 1) * moduleSize) + top - bottom;
    if (sampleDimension > 0) {
      if (sampleDimension > nudge) {
        throw NotFoundException.getNotFoundInstance();
      }
      top -= sampleDimension;
    }
    BitMatrix bits = new BitMatrix(matrixWidth2, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + (int) (y * moduleSize);
      for (int x = 0; x < matrixWidth2; x++) {
        if (image.get(left + (int) (x * moduleSize), iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * Walks the diagonal from the top-left set pixel to the fifth colour change, just past the
   * seven-module finder pattern, so the distance over seven is the module size, e.g. 28 pixels
   * gives 4.0. Reaching the image edge first throws.
   */
  public static float measureModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int height = image.getHeight();
    int width = image.getWidth();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    boolean inBlack = true;
    int transitions = 0;
    while (x < width && y < height) {
      if (inBlack != image.get(x, y)) {
        if (++transitions == 5) {
          break;
        }
        inBlack = !inBlack;
      }
      x++;
      y++;
    }
    if (x == width || y == height) {
      throw NotFoundException.getNotFoundInstance();
    }
    return (x - leftTopBlack[0]) / 7.0f;
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the key is checked, so any PURE_BARCODE value selects direct sampling; the one-argument
    // overload always uses the detector.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = sampleGrid(image.getBlackMatrix());
      decoderResult = decoder.decode(bits, hints);
      points = EMPTY_ARRAY;
    } else {
      DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
      decoderResult = decoder.decode(detectorResult.getBits(), hints);
      points = detectorResult.getPoints();
    }
    // When the decoder returns QRCodeDecoderMetaData, its mirrored correction is applied to the
    // points.
    if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
      ((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(points);
    }
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    // Each metadata entry is added only when the decoder supplied it, or when the code carries
    // structured-append data.
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    if (decoderResult.hasStructuredAppend()) {
      result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
      result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
    }
    return result;
  }

  @Override
  public void reset() {}

  public final Decoder getDecoder() {
    return decoder;
  }
}
