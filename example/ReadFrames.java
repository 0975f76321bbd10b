// Runs Mimetro_connect against the stand-in amplifier in stubs/.
// Arguments: resolution, channels, sample rate, gain, then the values in volts, a channel count of them to a frame.
import java.util.Arrays;

import mimetro.connect.Mimetro_connect;

public class ReadFrames {

	public static void main(String[] args){
		int channels = Integer.parseInt(args[1]);
		int gain = Integer.parseInt(args[3]);
		Mimetro_connect mimetro = new Mimetro_connect(Integer.parseInt(args[0]), channels, Integer.parseInt(args[2]));
		Amplifier amplifier = new Amplifier();
		command(amplifier, "start", mimetro.parseStartCommand(gain));
		for(int f = 4; f + channels <= args.length; f += channels){
			amplifier.send(Arrays.stream(args, f, f + channels).mapToDouble(Double::parseDouble).toArray());
			System.out.println("volts: " + Arrays.toString(mimetro.getMimetroData(amplifier)));
		}
		command(amplifier, "notch filter on", mimetro.NotchFilter_on(gain));
		command(amplifier, "notch filter off", mimetro.NotchFilter_off(gain));
		command(amplifier, "change gain", mimetro.Change_Gain(gain));
		command(amplifier, "stop", mimetro.parseStopCommand(gain));
		System.out.println("data lost: " + mimetro.getDataLostCount());
	}

	private static void command(Amplifier amplifier, String name, byte[] frame){
		amplifier.write(frame);
		StringBuilder hex = new StringBuilder(name + ":");
		for(byte b : frame)
			hex.append(String.format(" %02x", b));
		System.out.println(hex);
	}
}
