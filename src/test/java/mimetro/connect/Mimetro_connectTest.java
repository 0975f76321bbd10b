package mimetro.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class Mimetro_connectTest {

	// volts of one count: (4.5 / 1.875) / 8388607
	private static final double COUNT = 2.4 / 8388607;

	// a header search that never ends fails the test instead of hanging it
	@Rule
	public Timeout timeout = Timeout.seconds(10);

	private static ByteArrayInputStream bytes(int... values){
		byte[] data = new byte[values.length];
		for(int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return new ByteArrayInputStream(data);
	}

	// the values, then a read error as when the link drops
	private static InputStream dropping(int... values){
		ByteArrayInputStream in = bytes(values);
		return new InputStream(){
			@Override
			public int read() throws IOException {
				if(in.available() == 0)
					throw new IOException("link dropped");
				return in.read();
			}
		};
	}

	private static byte[] frame(int opcode, int command1, int command2){
		return new byte[] {(byte) 0xfe, (byte) opcode, (byte) command1, (byte) command2, (byte) 0xff};
	}

	@Test
	public void decodesA24BitFrameToVolts(){
		Mimetro_connect mimetro = new Mimetro_connect(24, 4, 512);
		// 0x7fffff is 2.4 V, 0x800000 is -8388608 counts, 0x123456 is 1193046 counts, 0x000001 one count
		ByteArrayInputStream in = bytes(0xf0, 0x02, 0x7f, 0xff, 0xff, 0x80, 0x00, 0x00, 0x12, 0x34, 0x56, 0, 0, 1, 0, 0);
		double[] volts = {2.4, -2.4000002861, 0.3413332392, 0.0000002861};
		assertArrayEquals(volts, mimetro.getMimetroData(in), 1e-9);
	}

	@Test
	public void dropsAndCountsBytesUntilAValidHeader(){
		Mimetro_connect mimetro = new Mimetro_connect(24, 1, 512);
		// junk, a header for 4 channels (code 0x02), then a frame; junk again before a second frame
		ByteArrayInputStream in = bytes(0x12, 0xf0, 0x02, 0xf0, 0x00, 0, 0, 1, 0, 0, 0x33, 0xf1, 0x00, 0, 0, 2, 0, 0);
		assertEquals(COUNT, mimetro.getMimetroData(in)[0], 1e-15);
		assertEquals(3, mimetro.getDataLostCount());
		assertEquals(2 * COUNT, mimetro.getMimetroData(in)[0], 1e-15);
		assertEquals(4, mimetro.getDataLostCount());
	}

	@Test
	public void endOfStreamAndReadErrorsAreThrown(){
		Mimetro_connect mimetro = new Mimetro_connect(24, 1, 512);
		// the stream ends, then fails, while lining up on a header; fails in the header; ends in a value
		assertThrows(UncheckedIOException.class, () -> mimetro.getMimetroData(bytes(0x12, 0xf0)));
		assertThrows(UncheckedIOException.class, () -> mimetro.getMimetroData(dropping(0x12, 0x34)));
		assertThrows(UncheckedIOException.class, () -> mimetro.getMimetroData(dropping(0xf0)));
		assertThrows(UncheckedIOException.class, () -> mimetro.getMimetroData(bytes(0xf0, 0x00, 0x01)));
	}

	@Test
	public void buildsTheFiveCommandFrames(){
		Mimetro_connect mimetro = new Mimetro_connect(24, 32, 512);
		// 512 Hz gives 9; gain 12 is code 6 and 32 channels give 5
		assertArrayEquals(frame(0x07, 0x09, 0x65), mimetro.parseStartCommand(12));
		assertArrayEquals(frame(0x00, 0x09, 0x65), mimetro.parseStopCommand(12));
		assertArrayEquals(frame(0x05, 0x09, 0x65), mimetro.NotchFilter_on(12));
		assertArrayEquals(frame(0x04, 0x09, 0x65), mimetro.NotchFilter_off(12));
		assertArrayEquals(frame(0x02, 0x09, 0x65), mimetro.Change_Gain(12));
	}

	@Test
	public void sixteenBitFramesAndResolutionBit(){
		Mimetro_connect mimetro = new Mimetro_connect(16, 2, 1000);
		// the top two bytes: 0x4000 is 0x400000 counts, 0xffff is -256
		ByteArrayInputStream in = bytes(0xf0, 0x01, 0x40, 0x00, 0xff, 0xff, 0, 0);
		assertArrayEquals(new double[] {1.2000001431, -0.0000732422}, mimetro.getMimetroData(in), 1e-9);
		assertEquals(0, in.available());
		// 0x10 plus floor(log2(1000)) = 9
		assertEquals(0x19, mimetro.parseStartCommand(6)[2]);
	}

	// two 24-bit frames in a row, value i of frame f being f + i counts, must both decode
	private static void assertDecodesTwoFrames(int channels, int code, int leadOff){
		Mimetro_connect mimetro = new Mimetro_connect(24, channels, 256);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int f = 0; f < 2; f++){
			out.write(0xf0);
			out.write(code);
			for(int i = 0; i < channels; i++)
				out.write(new byte[] {0, 0, (byte) (f + i)}, 0, 3);
			out.write(new byte[leadOff], 0, leadOff);
		}
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		for(int f = 0; f < 2; f++){
			double[] volts = mimetro.getMimetroData(in);
			assertEquals(channels, volts.length);
			for(int i = 0; i < channels; i++)
				assertEquals((f + i) * COUNT, volts[i], 1e-15);
		}
		assertEquals(0, mimetro.getDataLostCount());
		assertEquals(0, in.available());
	}

	@Test
	public void channelCountsSetHeaderLeadOffAndCommand(){
		// 65 channels are sent as 64 (code 6) with 8 lead-off bytes; 32 (code 5) have 4
		assertDecodesTwoFrames(65, 0x06, 8);
		assertDecodesTwoFrames(32, 0x05, 4);
		// 256 Hz gives 8; gain 6 is code 0 and 65 channels give 6
		assertArrayEquals(frame(0x07, 0x08, 0x06), new Mimetro_connect(24, 65, 256).parseStartCommand(6));
	}

	@Test
	public void gainCodes(){
		Mimetro_connect mimetro = new Mimetro_connect(24, 1, 512);
		// gain and code; a gain outside the table is sent as itself
		int[][] gains = {{6, 0}, {8, 5}, {12, 6}, {16, 7}, {32, 8}, {64, 9}, {128, 10}, {3, 3}};
		for(int[] gain : gains)
			assertEquals((byte) (gain[1] << 4), mimetro.Change_Gain(gain[0])[3]);
	}
}
