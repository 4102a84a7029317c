/*
 * Drives the card commands of an FT_Device. Each public operation packs its arguments and sends
 * them as a checksummed frame nested inside a CMD_HF frame, then blocks in readHfCommand until a
 * reply arrives or the timeout passes. readHfCommand starts an HFReadThread that polls the
 * device's receive queue and feeds each chunk to translateData. translateData is a byte-at-a-time
 * parser that keeps its place in head_count and data_count, so a frame may span several reads. On
 * a valid checksum it fills the shared pkg and clears bRunRead, which both ends the reader and
 * tells the waiting caller the reply is ready.
 */
package com.symenex;

import com.ftdi.j2xx.FT_Device;

public class HF {
	private FT_Device device;
	
	public HF(FT_Device device){
		this.device = device;
		pkg = new HFCommandPkg();
	}
	
	/**
	 * Set by readHfCommand as it starts the reader and cleared by translateData once a reply passes
	 * its checksum, or by readHfCommand on a timeout so that the reader ends. readHfCommand polls it
	 * from another thread, hence volatile.
	 */
	volatile boolean bRunRead;
	/**
	 * The current reader; readHfCommand joins it before starting another, so two readers never
	 * parse at once.
	 */
	private HFReadThread readThread;
	
	/**
	 * Receive buffers, reallocated by each HFReadThread constructor: readData takes a raw chunk of
	 * up to 0x10000 bytes, and readTemp collects one reply's payload.
	 */
	byte[] readData;
	byte[] readTemp;
	/**
	 * Header bytes before the payload: head code, command, sequence, state, opcode and length.
	 */
	final int HF_HEAD_LENGTH = 6;
	final byte HEAD_CODE = 0x1b;
	final byte HF_DATA = 0x32;
	/**
	 * Status returned when no reply arrives in time, or when writeSector gets a sector number
	 * whose low nibble is 0.
	 */
	final int R_FAIL = 0x80;
	
	/**
	 * Reader bound to one command: translateData's command check discards replies to any other
	 * command.
	 */
	class HFReadThread extends Thread{
		int readCount = 0;
		byte get_cmd = 0;
		public HFReadThread(byte cmd){
			setPriority(Thread.MAX_PRIORITY);
			readData = new byte[0x10000];
			readTemp = new byte[0x100];

			get_cmd = cmd;
		}
		
		@Override
		public void run() {
			super.run();
			
			// Polls every 10 ms until translateData or a timeout clears bRunRead, or until the
			// device closes.
			while(bRunRead){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(!device.isOpen()){
					break;
				}
				readCount = device.getQueueStatus();
				if(readCount > 0)
				{
					// Caps the read at the size of readData so device.read cannot overrun it.
					if(readCount > 0x10000)
						readCount = 0x10000;
					device.read(readData, readCount);
					translateData(get_cmd, readData, readCount);
				}
			}
		}
	}
	
	HFCommandPkg pkg;
	/**
	 * Parser position kept between chunks: head_count counts the header bytes taken (0 to 6), and
	 * data_count counts the payload bytes stored.
	 */
	int head_count;
	int data_count;
	private void translateData(byte cmd, byte[] data, int count){
		for(int i=0; i<count; i++){
			byte temp = data[i];
			
			if(head_count < HF_HEAD_LENGTH){
				switch(head_count){
					case 0:
						// Any byte other than HEAD_CODE keeps the parser at 0, so leading noise is
						// skipped.
						if(temp == HEAD_CODE)
							head_count++;
						else
							head_count = 0;
						break;
					case 1:
						// Only a reply that echoes the awaited command goes on; any other byte
						// restarts the search for HEAD_CODE.
						if(cmd == temp)
						{
							pkg.setCommand(temp);
							head_count++;
						}
						else
							head_count = 0;
						break;
					case 2:
						pkg.setSequence(temp);
						head_count++;
						break;
					case 3:
						pkg.setState(temp);
						head_count++;
						break;
					case 4:
						pkg.setOpCode(temp);
						head_count++;
						break;
					case 5:
						pkg.setLength(temp);
						head_count++;
						break;
				}
			}
			else if(data_count < pkg.getLength()){
				readTemp[data_count++] = temp;
			}
			else
			{
				// The byte after the payload is checked against the checksum of the payload. On a
				// match pkg takes readTemp and the reader stops; on a mismatch the frame is
				// dropped. Either way the parser resets for the next frame.
				byte bcc = Common.bcc(readTemp, 0, pkg.getLength());
				if(bcc == temp){
					pkg.setData(readTemp);
					bRunRead = false;
				}
				empty();
			}
		}
	}
	
	private void empty(){
		head_count = 0;
		data_count = 0;
	}
	/**
	 * HF打开指令
	 */
	public void on(){

		writeCommand(CommandCode.CMD_HF_ON);
	}
	/**
	 * HF关闭指令
	 */
	public void off(){

		writeCommand(CommandCode.CMD_HF_OFF);
	}
	
	/**读卡号
	 * @param serialnumber 卡号返回值
	 * @return 状态
	 */
	public int readSerialNumber(byte[] serialnumber){
		writeHfCommand(CommandCode.CMD_READ_SERIAL_NUMBER, null, 0);
		return readHfCommand(CommandCode.CMD_READ_SERIAL_NUMBER, serialnumber, 200);
	}
	
	/**块写
	 */
	public int writeBlock(byte[] serialnumber, int blocknumber, int passwordtype, byte[] password, byte[] writedata){
		// Payload of 28 bytes: 4 serial bytes, block number, password type, 6 password bytes and
		// 16 data bytes. The write then waits up to 3000 ms.
		byte[] send = new byte[28];
		Common.memcpy(send, serialnumber, 0, 0, 4);
		send[4] = (byte)blocknumber;
		send[5] = (byte)passwordtype;
		Common.memcpy(send, password, 6, 0, 6);
		Common.memcpy(send, writedata, 12, 0, 16);
		
		writeHfCommand(CommandCode.CMD_WRITE_BLOCK, send, send.length);
		return readHfCommand(CommandCode.CMD_WRITE_BLOCK, null, 3000);
	}
	
	/**块读
	 */
	public int readBlock(byte[] serialnumber, int blocknumber, int passwordtype, byte[] password, byte[] readdata){
		byte[] send = new byte[64];
		Common.memcpy(send, serialnumber, 0, 0, 4);
		send[4] = (byte)blocknumber;
		send[5] = (byte)passwordtype;
		Common.memcpy(send, password, 6, 0, 6);
		
		// Only the first 12 bytes (serial, block, password type and password) are sent; the reply
		// payload is copied into readdata.
		writeHfCommand(CommandCode.CMD_READ_BLOCK, send, 12);
		return readHfCommand(CommandCode.CMD_READ_BLOCK, readdata, 200);
	}
	
	/**扇区写
	 */
	public int writeSector(byte[] serialnumber, int sectornumber, int passwordtype, byte[] password, byte[] sectordata){
		byte[] send = new byte[64];
		Common.memcpy(send, serialnumber, 0, 0, 4);
		send[4] = (byte)sectornumber;
		send[5] = (byte)passwordtype;
		Common.memcpy(send, password, 6, 0, 6);
		// The low nibble of the sector number sets how many data bytes follow: 1, 2 or 4 give 16,
		// 7 gives 48, 0 fails without sending, and any other value gives 32. For example, 0x13
		// sends 12 + 32 = 44 bytes.
		int mSizeSend = sectornumber & 0xF;
		int mSize = 48;
		switch(mSizeSend){
			case 0:
				return R_FAIL;
			case 1:
			case 2:
			case 4:
				mSize = 16;
				break;
			case 7:
				mSize = 48;
				break;
		default:
			mSize = 32;
				break;
		}
		Common.memcpy(send, sectordata, 12, 0, mSize);
		
		writeHfCommand(CommandCode.CMD_WRITE_SECTOR, send, 12+mSize);
		return readHfCommand(CommandCode.CMD_WRITE_SECTOR, null, 3000);
	}
	
	/**扇区读
	 */
	public int readSector(byte[] serialnumber, int sectornumber, int passwordtype, byte[] password, byte[] sectordata){
		byte[] send = new byte[64];
		Common.memcpy(send, serialnumber, 0, 0, 4);
		send[4] = (byte)sectornumber;
		send[5] = (byte)passwordtype;
		Common.memcpy(send, password, 6, 0, 6);
		
		writeHfCommand(CommandCode.CMD_READ_SECTOR, send, 12);
		return readHfCommand(CommandCode.CMD_READ_SECTOR, sectordata, 200);
	}
	
	/**
	 * Writes are dropped when the device is null or closed, so a command then simply times out in
	 * readHfCommand.
	 */
	private void write(byte[] writeBuffer, int size){
		if(device != null && device.isOpen()){
			device.write(writeBuffer, size);
		}
	}
	
	private void writeCommand(byte command) {
		// Fixed 8-byte frame with no payload or checksum, used by on and off; no reply is awaited.
		byte[] writeBuffer = new byte[8];
		writeBuffer[0] = HEAD_CODE;
		writeBuffer[1] = command;
		writeBuffer[2] = 0;
		writeBuffer[3] = 2;
		writeBuffer[4] = 0;
		writeBuffer[5] = 0;
		writeBuffer[6] = 0;
		writeBuffer[7] = 0;

		write(writeBuffer, writeBuffer.length);
	}
	
	private void writeHfCommand(byte command, byte[] data, int length){
		// Inner frame: six header bytes, the payload, then its checksum. For readBlock's 12 bytes
		// this makes 19 bytes, which the outer frame wraps into 25.
		byte[] writeBuffer = new byte[6 + length + 1];
		writeBuffer[0] = HEAD_CODE;
		writeBuffer[1] = command;
		writeBuffer[2] = 0;
		writeBuffer[3] = 0;
		writeBuffer[4] = 0;
		writeBuffer[5] = (byte)length;
		if(length > 0){
			Common.memcpy(writeBuffer, data, 6, 0, length);
		}
		writeBuffer[6+length] = Common.bcc(data, 0, length);
			
		writeHfCommand(writeBuffer, writeBuffer.length,(byte)0);
	}
	
	private void writeHfCommand(byte[] data, int length,byte sequence) {
		byte[] writeBuffer = new byte[6 + length];
		writeBuffer[0] = HEAD_CODE;
		writeBuffer[1] = CommandCode.CMD_HF;
		writeBuffer[2] = sequence;
		// Byte 3 holds only the low 8 bits of the inner frame's length; the largest here,
		// writeSector's 12 + 48 + 7 = 67, fits.
		writeBuffer[3] = (byte) length;
		writeBuffer[4] = 0x00;
		Common.memcpy(writeBuffer, data, 5, 0, length);
		writeBuffer[length + 5] = Common.bcc(data, 0, length);
		
		write(writeBuffer, writeBuffer.length);
	}
	
	/**
	 * Starts a reader only when none is running, once the one a timeout stopped is over. Returns the
	 * reply state, or R_FAIL after the timeout, which also stops the reader, and copies at most
	 * readData.length reply bytes.
	 */
	private int readHfCommand(byte cmdCode, byte[] readData, int timeout){

		if(!bRunRead){
			Common.join(readThread);
			bRunRead = true;
			readThread = new HFReadThread(cmdCode);
			readThread.start();
		}
		
		int elapsed = 0;
		// Checks every 100 ms, so a timeout of 200 gives two checks and 3000 gives thirty.
		while(elapsed < timeout){
			try {
				Thread.sleep(100);
				
				if(!bRunRead){
					// Commands without reply data pass a null buffer
					if(readData != null){
						int data_length = readData.length;
						// Copies no more than the reply's payload length, and no more than the
						// caller's buffer holds.
						if(data_length > pkg.getLength())
							data_length = pkg.getLength();

						Common.memcpy(readData,  pkg.getData(), 0, 0, data_length);
					}
					
					return pkg.getState();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			elapsed += 100;
		}
		
		// Clearing the flag ends the reader, so the next command starts a fresh one.
		bRunRead = false;
		return R_FAIL;
	}
	

}
