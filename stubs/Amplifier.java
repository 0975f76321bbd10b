// A stand-in for the amplifier at the far end of the Bluetooth serial link: it takes the command
// frames a caller writes and, while started, sends data frames that are read back from it as from
// the link's InputStream.
import java.io.InputStream;
import java.util.ArrayDeque;

public class Amplifier extends InputStream {

	private final ArrayDeque<Integer> sent = new ArrayDeque<>();

	private boolean started;

	private int bytesPerValue;

	private int channelCode;

	public void write(byte[] command){
		if(command[1] == 0x07){
			started = true;
			bytesPerValue = (command[2] & 0x10) == 0 ? 3 : 2;
			channelCode = command[3] & 0x0f;
		}
		else if(command[1] == 0x00)
			started = false;
	}

	public void send(double... volts){
		if(!started)
			return;
		sent.add(0xf0);
		sent.add(channelCode);
		for(double v : volts){
			long count = Math.round(v * 8388607 / (4.5 / 1.875));
			for(int b = 0; b < bytesPerValue; b++)
				sent.add((int) (count >> (16 - 8 * b)) & 0xff);
		}
		int leadOff = volts.length == 32 ? 4 : volts.length == 64 || volts.length == 65 ? 8 : 2;
		for(int l = 0; l < leadOff; l++)
			sent.add(0);
	}

	@Override
	public int read(){
		Integer next = sent.poll();
		return next == null ? -1 : next;
	}
}
