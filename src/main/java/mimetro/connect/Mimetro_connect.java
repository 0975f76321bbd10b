/*
 * Decodes sensor frames from an input stream into per-channel voltages and builds five-byte
 * command frames for the device. getMimetroData reads a two-byte header, slides forward one byte
 * at a time until the header matches the configured channel count, then reads Resolution/8 bytes
 * per channel and a trailing lead-status block whose size depends on the channel count. Each byte
 * skipped while searching for a header adds to Datalost, which getDataLostCount returns. For the
 * same Gain, the public command builders differ only in their second byte, and all of them encode
 * resolution, sample rate, gain and channel count from the constructor values.
 */
package mimetro.connect;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class Mimetro_connect {

	// channel counts indexed by the low nibble of the second header byte
	private int[] ChannelSet = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0, 0, 0, 0, 0};
		
	/**
	 * A value of 24 selects three bytes per channel; any other value takes the two-byte formula,
	 * which reads two bytes, so it needs Resolution/8 of at least 2.
	 */
	private int  Resolution;

	private int  Channel;
	
	private int  SampleRate;
	
	/**
	 * Sized once in the constructor, then overwritten and returned as the same array on every
	 * call.
	 */
	private double[] rcvData;
	
	/**
	 * Never reset, so it totals skipped bytes over the object's lifetime.
	 */
	private int  Datalost;
	
	
	public Mimetro_connect(int Resolution, int Channel, int SampleRate){
		
		this.Resolution = Resolution;
		this.Channel = Channel;
		this.SampleRate = SampleRate;
		
		rcvData = new double[Channel];
	}
	
	// read data from sensors
	public double[] getMimetroData(InputStream btInStream){		
		
		//read header
		int Header[] = read_header(btInStream);
		
		int channel = 0;
		
		if(Channel == 65) // 65 is transmitted as 64 channels
    	{
    		channel = 64;
    	}
    	else
    	{
    		channel = Channel;
    	}
		
		//Check header
		for(int i = 0; i<1; i++)
		{
			// Example: header 0xF3 0x05 picks ChannelSet[5] = 0x20, which matches only when 32
			// channels are configured; the enclosing loop runs once.
			if(Header[0] >= 0xf0 && Header[0] <= 0xff && channel == ChannelSet[Header[1]%16])
				continue;
			else
			{
				// Drops Header[0], shifts Header[1] down and reads one new byte, so the search
				// advances one byte at a time; end of stream ends it with an UncheckedIOException.
				while((Header[0] >= 0xf0 && Header[0] <= 0xff && channel == ChannelSet[Header[1]%16]) != true) {
					
					Datalost++;
					Header[0] = Header[1];
					try {
						Header[1] = btInStream.read();
						if(Header[1] < 0)
							throw new EOFException();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
		}
		
		//Read Channel-data
		for(int i = 0; i < Channel; i++){			
			
			//read Channel-data
			int[] tmpData = read_Channel_Data(btInStream);
			
			//sign of the most significant byte
			if(tmpData[0] >= 128)
				tmpData[0] -= 256;
			
			//transfer data to voltage
			if(Resolution == 24)
				rcvData[i] = (4.5 / 1.875) * ((tmpData[0] * 65536) + (tmpData[1] * 256) + (tmpData[2])) / 8388607;
			else
				rcvData[i] = (4.5 / 1.875) * ((tmpData[0] * 65536) + (tmpData[1] * 256)) / 8388607;
		}
		
		//read LeadOnOff
		read_LeadOnOff(btInStream);
		
		// Samples are signed big-endian values scaled by 2.4/8388607; for example, bytes 0x00 0x01
		// 0x00 give 256*2.4/8388607, about 7.3e-5. The lead-status bytes have already been read
		// and dropped, so the next call starts at a header.
		return rcvData;		
	}
	
	public int getDataLostCount(){
		return Datalost;
	}
	
    private int[] read_header(InputStream btInStream){
    	
    	int header[] = new int[2];
    	
    	for(int k = 0 ; k < 2 ; k++){
    		try {
				header[k] = btInStream.read(); // read data
				if(header[k] < 0)
					throw new EOFException();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
    	}
    	return header;
    }
    
    private int[] read_Channel_Data(InputStream btInStream){
    	
    	// Gives 3 bytes for 24-bit and 2 for 16-bit.
    	int[] tmpData = new int[Resolution/8];
    	
    	for(int x = 0 ; x < tmpData.length ; x++){

			try {
				tmpData[x] = btInStream.read(); // read data
				if(tmpData[x] < 0)
					throw new EOFException();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
    	return tmpData;
    }
    
    private int[] read_LeadOnOff(InputStream btInStream){
    	
    	int[] lead_on = new int[8];
    	
    	// 32 channels read 4 bytes, 64 or 65 channels read 8, and every other count reads 2. Read
    	// errors are ignored here, and -1 at end of stream is stored without an exception.
    	if(Channel == 32){
    		for(int l = 0 ; l < 4 ; l++){
    			try {
    				lead_on[l] = btInStream.read();
				} catch (IOException e) {
				}
    		}
    		return lead_on;
    	}else if(Channel == 64 || Channel == 65){
    		for(int l = 0 ; l < 8 ; l++){
    			try {
    				lead_on[l] = btInStream.read();
				} catch (IOException e) {
				}
    		}
    		return lead_on;
    	}else{
    		for(int l = 0 ; l < 2 ; l++){
    			try {
    				lead_on[l] = btInStream.read();
				} catch (IOException e) {
				}
    		}
    		return lead_on;
    	}
    }    
    
    private byte setCommand1(){
    	
    	int X;
    	int R;    	
    	
    	if(Resolution == 24)
    		R = 0;
    	else
    		R = 1;
    	
    	// Truncated base-2 log; for example, SampleRate 500 gives 8, so the byte is 0x08 at 24-bit
    	// and 0x18 otherwise.
    	X = (int) (Math.log(SampleRate) / Math.log(2));
    	byte command = (byte) ((R << 4) + X);
    	
    	return command;   	    	
    }
    
    
    private byte setCommand2(int Gain){
    	
    	int G;
    	
    	// The listed gains map to fixed codes, and any other value is used directly as the code.
    	switch(Gain){
    		case 6: G = 0; break;
    		case 8: G = 5; break;
    		case 12: G = 6; break;
    		case 16: G = 7; break;
    		case 32: G = 8; break;
    		case 64: G = 9; break;
    		case 128: G = 10; break;
    		default: G = Gain; break;
    	}
    	
    	int channel = 0;
    	
    	if(Channel == 65) // 65 is transmitted as 64 channels
    	{
    		channel = 64;
    	}
    	else
    	{
    		channel = Channel;
    	}
    	
    	int Y = (int) (Math.log(channel) / Math.log(2));    	
    	// Gain 32 puts code 8 in the high nibble, and the low nibble holds the truncated base-2
    	// log of the channel count.
    	byte command = (byte) ((G << 4) + Y);
    	
    	return command;   	   	    	
    }
    
    public byte[] parseStartCommand(int Gain){
    	
    	byte[] command = new byte[5];
    	
    	command[0] = (byte) 0xfe;
    	// 0x07 marks start; stop, notch on, notch off and gain change use 0x00, 0x05, 0x04 and
    	// 0x02 in this slot.
    	command[1] = (byte) 0x07;
    	command[2] = setCommand1();
    	command[3] = setCommand2(Gain);
    	command[4] = (byte) 0xff;
    	    	
    	return command;   	    	
    }
    
    public byte[] parseStopCommand(int Gain){
    	
    	byte[] command = new byte[5];
    	
    	command[0] = (byte) 0xfe;
    	command[1] = (byte) 0x00;
    	command[2] = setCommand1();
    	command[3] = setCommand2(Gain);
    	command[4] = (byte) 0xff;
    	    	
    	return command;
    	
    }
    
    public byte[] NotchFilter_on(int Gain){
    	
    	byte[] command = new byte[5];
    	
    	command[0] = (byte) 0xfe;
    	command[1] = (byte) 0x05;
    	command[2] = setCommand1();
    	command[3] = setCommand2(Gain);
    	command[4] = (byte) 0xff;
    	    	
    	return command;
    }
    
    public byte[] NotchFilter_off(int Gain){
    	
    	byte[] command = new byte[5];
    	
    	command[0] = (byte) 0xfe;
    	command[1] = (byte) 0x04;
    	command[2] = setCommand1();
    	command[3] = setCommand2(Gain);
    	command[4] = (byte) 0xff;
    	    	
    	return command;
    }
    
    public byte[] Change_Gain(int Gain){
    	
    	byte[] command = new byte[5];
    	
    	command[0] = (byte) 0xfe;
    	command[1] = (byte) 0x02;
    	command[2] = setCommand1();
    	command[3] = setCommand2(Gain);
    	command[4] = (byte) 0xff;
    	    	
    	return command;
    }
}
