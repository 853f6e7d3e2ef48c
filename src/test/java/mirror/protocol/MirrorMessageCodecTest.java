/*
 * Round-trips the messages MirrorMessageCodec builds through its own parsers, checking that each
 * carries its command and fields under the MirrorProtocol keys. It also checks that the parsers
 * return null or false, rather than throwing, on text that is not a JSON object or lacks the key.
 */
package mirror.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MirrorMessageCodecTest {
  private final MirrorMessageCodec codec = new MirrorMessageCodec();

  @Test
  public void messagesCarryTheProtocolKeys() {
    assertEquals(MirrorProtocol.CMD_QUERY_MIRRORSRV, codec.parseCmd(codec.buildQueryMessage()));
    String start = codec.buildStartMessage("4321", "phone-7");
    assertEquals(MirrorProtocol.CMD_START_MIRROR, codec.parseCmd(start));
    assertEquals("4321", codec.parseJsonString(start, MirrorProtocol.KEY_PINCODE));
    assertEquals("phone-7", codec.parseJsonString(start, MirrorProtocol.KEY_CLI_ID));
    String stop = codec.buildStopMessage("s1");
    assertEquals(MirrorProtocol.CMD_STOP_MIRROR, codec.parseCmd(stop));
    assertEquals("s1", codec.parseJsonString(stop, MirrorProtocol.KEY_SESSION_ID));
    String beat = codec.buildHeartBeatMessage("s2");
    assertEquals(MirrorProtocol.CMD_HEART_BEAT, codec.parseCmd(beat));
    assertEquals("s2", codec.parseJsonString(beat, MirrorProtocol.KEY_SESSION_ID));
    // parseBoolean reads a literal JSON true stored under the key.
    assertTrue(codec.parseBoolean("{\"require_pincode\":true}", MirrorProtocol.KEY_REQUIRE_PINCODE));
  }

  @Test
  public void malformedTextGivesNullOrFalse() {
    assertNull(codec.parseCmd("not json"));
    // "{}" is valid JSON with no command key, so null stands for a missing key as well as for a
    // parse failure.
    assertNull(codec.parseCmd("{}"));
    assertNull(codec.parseJsonString("{", MirrorProtocol.KEY_SRV_NAME));
    // A JSON array where an object is expected yields false.
    assertFalse(codec.parseBoolean("[]", MirrorProtocol.KEY_REQUIRE_PINCODE));
  }
}
