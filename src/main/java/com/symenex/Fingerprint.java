/*
 * Drives a fingerprint module that sits behind an FTDI USB serial device. Each public command
 * builds an inner fingerprint packet with GetFingerprintFormatData and wraps it in an 0x1b frame
 * with writeFgCommand. It then blocks in readData while a ReadThread polls the device, parses
 * reply frames in translateData and passes the payload back through readCmd and the bRunRead flag.
 * createImg instead starts an FGImgReadThread that collects 128-byte image packets into bmpTemp;
 * ReadDataFGImg then turns them into an 8-bit greyscale BMP file and posts its path to the
 * Handler. The frame parse state is held in static fields, so both reader threads and every
 * instance share one parser.
 */
package com.symenex;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ftdi.j2xx.FT_Device;
import com.symenex.pakage.MatchResult;
import com.symenex.pakage.SearchResult;
import com.symenex.pakage.TempleteResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provide function to access the FTDI UART device and Fingerprint related API
 *
 */
public class Fingerprint {
	
	/**
	 * Receives MSG_FINGER_BMP with the saved file path; it may be null, in which case sendMessage
	 * posts nothing.
	 */
	private Handler handler;
	private FT_Device device; 

	/**
	 * ReadThread reads raw device chunks into this buffer, and the command methods also pass it to
	 * readData() as the reply destination. Its size equals the 65536-byte cap in ReadThread.
	 */
	private byte[] readData = new byte[65536];
	/**
	 * Payload of the frame being parsed, filled by whichever reader thread is running.
	 */
	private byte[] readTemp = new byte[65536];
	/**
	 * Image bytes, appended 128 per packet; Raw2Bmp reads the first 46080 of them.
	 */
	private byte[] bmpTemp = new byte[102400];
	
	/**
	 * Set by readData before a reader starts, and cleared by translateData when a frame is
	 * accepted or by readData on timeout. The waiting caller treats the cleared flag as
	 * completion.
	 */
	volatile boolean bRunRead;  // flag for read thread
	/**
	 * Plays the same role for image capture: the image thread clears it on the 0x08 packet, or
	 * ReadDataFGImg clears it on timeout.
	 */
	volatile boolean bFGReadThreadEnabled;
	private ReadThread readThread;
	private FGImgReadThread imgThread;
	/**
	 * Header progress (0 to 5), payload bytes stored so far and the expected payload length, kept
	 * between device reads.
	 */
	static int head_count = 0;
	static int data_count = 0;
	static int data_length = 0;
	/**
	 * Last accepted reply payload. cmdDataLength holds its length and, during image capture, the
	 * number of image bytes gathered.
	 */
	static byte[] readCmd = new byte[65536];
	int cmdDataLength=0;
	int timeount=3000;
	final int HEAD_LENGTH=5;
	/**
	 * Command byte of outgoing fingerprint frames, and the only command byte the readers accept in
	 * replies.
	 */
	final byte FG_CMD=(byte)0x32;
	/**
	 * Expected value of reply payload byte 0; byte 3 then carries the module's result code.
	 */
	final byte FG_RET=(byte)0x07;
	static int pkgIndex;

	public Fingerprint(FT_Device device,Handler handler) {
		this.device=device;
		this.handler=handler;
	}
	

	
	/**
	 * Polls the device queue every 10 ms and feeds each chunk to translateData, accepting only
	 * frames whose command byte equals cmd.
	 */
	class ReadThread extends Thread	{
		byte cmd;
		int readcount=0;
		
		ReadThread(byte cmd)
		{
			this.cmd=cmd;
			this.setPriority(Thread.MAX_PRIORITY);
		}
		
		public void run()
		{
			while(bRunRead) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// If the device closes, the thread exits with bRunRead still set, and readData
				// waits out its full timeout.
				if(device.isOpen() == false) {
					break;
				}
				readcount=device.getQueueStatus();
				if(readcount>0)
				{
					// Caps the read at the size of readData so device.read cannot overrun it.
					if(readcount > 65536)
						readcount = 65536;
					device.read(readData,readcount);
					translateData(readData,readcount,cmd);
				}
			}
		}
	}
	
	/**
	 * Parses frames of 0x1b, cmd, reserved, length low, length high, payload, bcc. The parse state
	 * lives in static fields, so a frame split across several device reads resumes where the
	 * previous chunk stopped. Every frame, accepted or not, resets it.
	 */
	private void translateData(byte[] data,int count,byte cmd) {
		for (int index=0;index<count;index++)
		{
			byte c = data[index];
			if(head_count < HEAD_LENGTH) {
				switch(head_count) {
				// Bytes other than 0x1b are skipped while hunting for a frame start.
				case 0: {
					//flag
					if((byte)0x1b == c) {
						head_count++;
					} else {
						head_count = 0;
					}
				}break;
				// A mismatching command byte drops the header, and that same byte is not rechecked
				// as a new 0x1b start.
				case 1: {
					//cmd
					if(cmd == c) {
						head_count++;
					} else {
						head_count = 0;
					}
				}break;
				case 2: {
					//reserved
					head_count++;
				}break;
				case 3: {
					//length
					data_length = Common.byteToInt(c);
					head_count++;
				}break;
				// Combines the length bytes little-endian, e.g. 0x10 then 0x01 gives 16 + 256 =
				// 272.
				case 4: {
					//length
					data_length += (Common.byteToInt(c))*256;
					head_count++;
				}break;
				}
			} else {
				// Once data_length payload bytes are stored, the next byte is the bcc; a
				// zero-length frame therefore goes straight to the bcc check.
				if(data_count < data_length) {
					readTemp[data_count] = c;
					data_count++;
				} else {
					//last bcc
					byte bcc = Common.bcc(readTemp, 0, data_length);
					if(bcc == c) {
						//pkg ok
						if(data_length < 1) {
							// An empty frame that passes the bcc check is discarded without
							// signalling, and the rest of this chunk is dropped.
							head_count = data_count = data_length = 0;
							return;
						}
						Common.memcpy(readCmd, readTemp, 0, 0, data_length);
						cmdDataLength = data_length;
						// Cleared only after readCmd and cmdDataLength are filled, so the waiting
						// readData sees a complete payload. Parsing continues, so a later valid
						// frame in the same chunk replaces readCmd.
						bRunRead = false;
						head_count = 0;
						data_count = 0;
						data_length = 0;
					} else {
						// On a bcc mismatch the remaining bytes of this chunk are dropped, and the
						// next read starts hunting for 0x1b again.
						head_count = data_count = data_length = 0;
						return;
					}
				}
			}
		}
	}
	
	/**
	 * on and off only send a command frame and do not wait for a reply.
	 */
	public void on() {
		writeCommand(CommandCode.CMD_FINGER_ON);
	}
	
	public void off() {
		writeCommand(CommandCode.CMD_FINGER_OFF);
	}
	
	/**
	 * When no device is attached or it is closed, the bytes are silently not sent.
	 */
	private void write(byte[] buf,int len) {
		if ((device == null) || (!device.isOpen()))
			return;
		
		device.write(buf,len);	
	}
	
	/**
	 * The frame has length 2, two zero payload bytes and a zero in the bcc slot.
	 */
	private void writeCommand(byte cmd) {
		byte[] wd = new byte[8];
		wd[0]=0x1b;
		wd[1]=cmd;
		wd[2]=0;
		wd[3]=2;
		wd[4]=0;
		wd[5]=0;
		wd[6]=0;
		wd[7]=0;
		write(wd,wd.length);
	}
	
	/**
	 * Example: getImg's 12-byte packet becomes an 18-byte frame of 0x1b, 0x32, 0, 12, 0, the 12
	 * bytes and their bcc. Only the low length byte is set.
	 */
	private void writeFgCommand(byte[] data,int length) {
		byte[] wd = new byte[length+6];
		wd[0]=0x1b;
		wd[1]=FG_CMD;
		wd[2]=0;
		wd[3]=(byte) length;
		wd[4]=0;
		Common.memcpy(wd, data, 5, 0, length);
		wd[5+length]=Common.bcc(data, 0, length);
		write(wd,length+6);		
	}

	/**
	 * Starts a ReadThread only if none is running, once the one a timeout stopped is over, and sets
	 * bRunRead for it. Then it polls every 200 ms, so a 3000 ms timeout
	 * gives up to 15 checks. The reader clears bRunRead once a frame passes its bcc, and that is
	 * the signal that readCmd holds cmdDataLength bytes. On timeout it returns -1 and clears the
	 * flag so the reader exits after its next sleep.
	 */
	private int readData(byte cmd,byte[] data,int timeout) {
		if (false == bRunRead) {
			cmdDataLength = 0;
			Common.join(readThread);
			bRunRead = true;
			readThread=new ReadThread(cmd);
			readThread.start();
		}
		int i=0;
		int gap=200;
		for(i=0;i<timeout;i+=gap)
		{
			try {
				Thread.sleep(gap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(bRunRead == false) {
				//pkg ok
				Common.memcpy(data, readCmd, 0, 0, cmdDataLength);
				return cmdDataLength;
			}
		}
		bRunRead=false;
		return -1;
	}
	
	/**
	 * Waits up to timeout ms, polling every 200 ms, for the image thread to finish, then copies
	 * bmpTemp, writes it as a BMP and returns the byte count; it returns -1 on timeout or if the
	 * file cannot be written.
	 */
	private int ReadDataFGImg(byte cmd,byte[] data,int timeout,int pkgcnt)
	{
		// cmdDataLength is reset before the new thread starts because the thread appends image
		// bytes at that offset.
		if(false == bRunRead) {
			cmdDataLength = 0;
			Common.join(imgThread);
			bFGReadThreadEnabled = true;
			imgThread=new FGImgReadThread(FG_CMD,pkgcnt);
			imgThread.start();
		} else {
			bFGReadThreadEnabled = true;
		}
		int i=0;
		int gap=200;
		for(i=0;i<timeout;i+=gap)
		{
			try {
				Thread.sleep(gap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(bFGReadThreadEnabled == false) {
				//get bmp data complete
				Common.memcpy(data, bmpTemp, 0, 0, cmdDataLength);
				
				// Uses a folder under the shared Pictures directory and fails with -1 if it cannot
				// be created.
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CMC168MFG");
				if (!dir.exists())
				{
					if (!dir.mkdirs())
					{
						return -1;
					}
				}
				// Every capture writes to the same FG.bmp, replacing the previous image.
				String filePath = dir.getPath() + "/" + "FG" + ".bmp";

				byte[] bmpBuf = Raw2Bmp(bmpTemp);
				if (makebmp(bmpBuf, filePath) == 0)
					return -1;
				
				// The path is posted only after the file has been written.
				sendMessage(Device.MSG_FINGER_BMP, filePath);
				
				return cmdDataLength;
			}
		}
		bFGReadThreadEnabled=false;
		return -1;		
	}
	
	/**
	 * Sends command 0x01 and returns reply byte 3 as a signed byte, so codes from 0x80 up come
	 * back negative; it returns -1 on timeout or when byte 0 is not FG_RET.
	 */
	public int getImg()
	{
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x01,data,0);		
		writeFgCommand(pkgdata,datalength);
		if (readData(FG_CMD,readData,3000) <= 0)
			return -1;
		if(readData[0]==FG_RET)
			return readData[3];
		else
			return -1;
	}
	/**
	 * genChar, regModel, upChar and downChar follow the same pattern with commands 0x02, 0x05,
	 * 0x08 and 0x09; the one-argument ones send num as a single byte.
	 */
	public int genChar(int num)
	{
		byte[] data = new byte[1];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) num;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x02,data,1);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;
		return readData[3];
	}
	public int regModel()
	{
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x05,data,0);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;
		return readData[3];
	}	
	public int upChar(int num)
	{
		byte[] data = new byte[1];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) num;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x08,data,1);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;
		return readData[3];
	}	
	public int downChar(int num)
	{
		byte[] data = new byte[1];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) num;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x09,data,1);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;
		return readData[3];
	}	
	/**
	 * pageid is sent big-endian in two bytes, e.g. 300 becomes 0x01, 0x2C, after the one-byte
	 * buffid.
	 */
	public int store(int buffid,int pageid)
	{
		byte[] data = new byte[3];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) buffid;
		data[1]=(byte) (pageid/256);
		data[2]=(byte) (pageid%256);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x06,data,3);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;
		return readData[3];
	}	
	/**
	 * Same layout as store, with command 0x07.
	 */
	public int loadChar(int buffid,int pageid)
	{
		byte[] data = new byte[3];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) buffid;
		data[1]=(byte) (pageid/256);
		data[2]=(byte) (pageid%256);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x07,data,3);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		return readData[3];
	}	
	/**
	 * start and num are each sent big-endian in two bytes, under command 0x0c.
	 */
	public int deleteChar(int start,int num)
	{
		byte[] data = new byte[4];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) (start/256);
		data[1]=(byte) (start%256);
		data[2]=(byte) (num/256);
		data[3]=(byte) (num%256);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x0c,data,4);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		return readData[3];
	}	
	/**
	 * Command 0x0d with no parameters.
	 */
	public int empty()
	{
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x0d,data,0);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		return readData[3];
	}	
	/**
	 * If sending or receiving fails, the result object is returned as it was constructed. The
	 * score from bytes 4 and 5 is set only when the result code is 0.
	 */
	public MatchResult match()
	{
		MatchResult oRet = new MatchResult();
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x03,data,0);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET)) {
			return oRet;
		}		
		if(readData[3] == 0){
			int nTmp = Common.byteToInt(readData[4])*256+Common.byteToInt(readData[5]);
			oRet.setMacthScore(nTmp);
		}
		oRet.setResult (Common.byteToInt(readData[3]));
		return oRet;
	}
	/**
	 * On result 0 the reply carries the page id in bytes 4 and 5 and the score in bytes 6 and 7,
	 * both big-endian.
	 */
	public SearchResult search(int buffid,int startpage,int pagenum)
	{
		SearchResult oRet = new SearchResult();
		byte[] data = new byte[5];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) buffid;
		data[1]=(byte) (startpage/256);
		data[2]=(byte) (startpage%256);
		data[3]=(byte) (pagenum/256);
		data[4]=(byte) (pagenum%256);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x04,data,5);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET)) {
			return oRet;
		}		
		if(readData[3] == 0){
			int nTmp = Common.byteToInt(readData[4])*256+Common.byteToInt(readData[5]);
			oRet.setPageId(nTmp);
			nTmp=Common.byteToInt(readData[6])*256+Common.byteToInt(readData[7]);
			oRet.setMatchScore(nTmp);
		}
		oRet.setResult (Common.byteToInt(readData[3]));
		return oRet;
	}
	/**
	 * Command 0x1d; the count is read from bytes 4 and 5 only when the result code is 0.
	 */
	public TempleteResult templeteNum(){
		TempleteResult oRet = new TempleteResult();
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x1d,data,0);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET)) {
			return oRet;
		}		
		if(readData[3] == 0){
			int nTmp = Common.byteToInt(readData[4])*256+Common.byteToInt(readData[5]);
			oRet.setTempleteNum(nTmp);
		}
		oRet.setResult (Common.byteToInt(readData[3]));
		return oRet;
	}
	/**
	 * serial and content are each sent as one byte, so only their low 8 bits reach the module.
	 */
	public int setSysPara(int serial ,int content)
	{
		byte[] data = new byte[2];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) serial;
		data[1]=(byte) (content);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x0e,data,2);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		return Common.byteToInt(readData[3]);
	}
	/**
	 * On result 0, copies 16 bytes starting at reply offset 4 into syspara.
	 */
	public int readSysPara(byte[] syspara)
	{
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x0f,data,0);
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		if(readData[3] == 0){
			Common.memcpy(syspara, readData, 0, 4, 16);
		}
		return Common.byteToInt(readData[3]);
	}
	/**
	 * Sends a page number followed by the first 32 bytes of userInfo, a 33-byte payload that makes
	 * a 45-byte packet.
	 */
	public int writeNotepad(int pageno,byte[] userInfo)
	{
		byte[] data = new byte[33];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) pageno;
		Common.memcpy(data, userInfo, 1, 0, 32);
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x1b,data,33);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		return Common.byteToInt(readData[3]);
	}
	/**
	 * On result 0, copies 32 bytes starting at reply offset 4 into userInfo.
	 */
	public int readNotepad(int pageno,byte[] userInfo)
	{
		byte[] data = new byte[1];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) pageno;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x19,data,1);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		if(readData[3] == 0){
			Common.memcpy(userInfo, readData, 0, 4, 32);
		}
		return Common.byteToInt(readData[3]);
	}
	/**
	 * Same exchange as readNotepad, using command 0x0f's neighbour 0x1f, with 32 bytes copied into
	 * fpContent.
	 */
	public int readFpFlash(int pageno,byte[] fpContent)
	{
		byte[] data = new byte[1];
		byte[] pkgdata = new byte[1024];
		int datalength=0;
		data[0]=(byte) pageno;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x1f,data,1);		
		writeFgCommand(pkgdata,datalength);
		if ((readData(FG_CMD,readData,3000) <= 0) || (readData[0] != FG_RET))
			return -1;		
		if(readData[3] == 0){
			Common.memcpy(fpContent, readData, 0, 4, 32);
		}
		return Common.byteToInt(readData[3]);
	}
	/**
	 * Allows 10000 ms (50 polls of 200 ms) for the image transfer and returns 0 on success rather
	 * than a byte count.
	 */
	public int createImg()
	{
		byte[] pkgdata = new byte[1024];
		byte[] data = null;
		int datalength=0;
		datalength=GetFingerprintFormatData(pkgdata,(byte) 0x0a,data,0);		
		writeFgCommand(pkgdata,datalength);
		if (ReadDataFGImg(FG_RET,readData,10000,360) <= 0)
			return -1;		
		return 0;
	}
	
	/**
	 * The packet is 0xef 0x01, four 0xff, 0x01, a big-endian length of parameters plus 3, the
	 * command, the parameters and a two-byte checksum; its total length of 12 plus the parameter
	 * length is returned.
	 */
	private int GetFingerprintFormatData(byte[] newData,byte cmd,byte[] data,int length)
	{
		byte[] getData = new byte[1024];
		getData[0]=(byte) 0xef;
		getData[1]=(byte) 0x01;
		getData[2]=(byte) 0xff;
		getData[3]=(byte) 0xff;
		getData[4]=(byte) 0xff;
		getData[5]=(byte) 0xff;
		getData[6]=(byte) 01;
		getData[7]=(byte) ((length+3)/256);
		getData[8]=(byte) ((length+3)%256);
		getData[9]=cmd;
		Common.memcpy(getData, data, 10, 0, length);
		// The checksum covers bytes 6 through 9 plus the parameters, length+4 bytes in all, and is
		// stored high byte first.
		short chk=Common.checkSum(getData, 6, length+4);
		getData[10+length]=(byte) (chk/256);
		getData[11+length]=(byte) (chk%256);
		Common.memcpy(newData, getData, 0, 0, 12+length);
		return 12+length;
	}

	/**
	 * Builds a 256x360 8-bit BMP: a 54-byte header, a 1024-byte grey palette and 92160 pixel
	 * bytes. Each raw byte is used for two adjacent pixels, so 46080 raw bytes (360 packets of
	 * 128) fill the image.
	 */
	private byte[] Raw2Bmp(byte[] fpRaw) {

		int filesize = 92160+54+1024;
		int width = 256;
		int height = 360;
		
		byte[] bmpbuf = new byte[filesize];
		byte[] head = new byte[54];

		head[0] = (byte)'B';
		head[1] = (byte)'M';
		// Bytes 10 and 11 give a pixel data offset of 54 + 4*256 = 1078, which is right after the
		// palette.
		head[10] = (byte) 54;
		head[11] = (byte) 4;
		head[12] = 0;
		head[13] = 0;
		
		head[14] = (byte) 40;
		head[15] = 0;
		head[16] = 0;
		head[17] = 0;
		// Width and height are little-endian. A positive height means the first raw row is drawn
		// at the bottom of the picture.
		head[18] = (byte) (width);
		head[19] = (byte) (width>>8);
		head[20] = (byte) (width>>16);
		head[21] = (byte) (width>>24);
		head[22] = (byte) (height);
		head[23] = (byte) (height>>8);
		head[24] = (byte) (height>>16);
		head[25] = (byte) (height>>24);
		// One plane at 8 bits per pixel, with compression 0; a 256-byte row needs no padding to a
		// multiple of 4.
		head[26] = (byte) 1;
		head[27] = (byte) (1>>8);
		
		head[28] = (byte) 8;
		head[29] = (byte) (8>>8);
		
		head[30] = 0;
		head[31] = 0;
		head[32] = 0;
		head[33] = 0;
		head[34] = (byte) 0;
		head[35] = (byte) (0>>8);
		head[36] = (byte) (0>>16);
		head[37] = (byte) (0>>24);

		// Colours used and important are 0, which under the BMP format means all 256 palette
		// entries.
		head[46] = 0;
		head[47] = 0;
		head[48] = 0;
		head[49] = 0;
		head[50] = 0;
		head[51] = 0;
		head[52] = 0;
		head[53] = 0;

		//文件头，54字节
		for(int i = 0; i < 54; i++)
			bmpbuf[i] = head[i];

		// Palette entries are B, G, R set to j, plus a zero byte. The 256 iterations wrap j
		// through 0x00 to 0xFF as unsigned values.
		byte j = 0;
		// 调色板
		for(int i = 54; i <  1024+54; i+=4) {
			bmpbuf[2+i] = j;
			bmpbuf[1+i] = j; 
			bmpbuf[i]  = j;
			bmpbuf[3+i] = (byte) 0;

			j++;
		}

		//像素数据
		for(int i = 0; i < filesize-54-1024; i++)	{
			bmpbuf[i+54+1024] = fpRaw[i/2];
		}

		return bmpbuf;
	}

	/**
	 * Returns 1 after the whole buffer is written and 0 on any IOException; try-with-resources
	 * closes the stream either way.
	 */
	private int makebmp(byte[] fpRaw, String path) {
		try {
			File fpFile = new File(path);
			fpFile.createNewFile();
			try (FileOutputStream fpOutput= new FileOutputStream(fpFile)) {
				fpOutput.write(fpRaw);
			}
		} catch (IOException e) {
			Log.d("CMCID","makebmp is error");
			return 0;
		}

		return 1;
    }
	
	/**
	 * Polls every 100 ms, reads up to 8192 bytes at a time and parses frames with the same static
	 * state as translateData. It appends the 128 image bytes from each good packet to bmpTemp.
	 */
	class FGImgReadThread extends Thread	{
		byte mCMD;
		final int USB_DATA_BUFFER = 8192;
		int mPkgCnt;
		int nPkgCnt = 1;
		
		int readCount = 0;
		
		FGImgReadThread(byte cmd,int pkgc)
		{
			mCMD = cmd;
			mPkgCnt = pkgc;
			this.setPriority(Thread.MAX_PRIORITY);
		}
		
		public void run()
		{
			byte[] usbdata = new byte[USB_DATA_BUFFER];
			
			while(bFGReadThreadEnabled) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(device.isOpen())
					readCount=device.getQueueStatus();
				else
					readCount = 0;
				
				if(readCount>0)	{
					if(readCount > USB_DATA_BUFFER)
						readCount = USB_DATA_BUFFER;
					device.read(usbdata,readCount);
				} else {
					continue;
				}
				
				for (int index=0;index<readCount;index++) {
					byte c = usbdata[index];
					if(head_count < HEAD_LENGTH) {
						switch(head_count) {
						case 0: {
							//flag
							if((byte)0x1b == c) {
								head_count++;
							} else {
								head_count = 0;
							}
						}break;
						case 1: {
							//cmd
							if(c == mCMD) {
								head_count++;
							} else {
								head_count = 0;
							}
						}break;
						case 2: {
							//reserved
							head_count++;
						}break;
						case 3: {
							//length
							data_length = Common.byteToInt(c);
							head_count++;
						}break;
						// The high length byte is skipped here, so data_length comes from the low
						// byte alone.
						case 4: {
							//length
							head_count++;
						}break;
						}
					} else {
						if(data_count < data_length) {
							//data
							readTemp[data_count] = c;
							data_count++;
						} else {
							//last bcc
							byte bcc = Common.bcc(readTemp, 0, data_length);
							// A packet tagged 0x02 or 0x08 in payload byte 0 contributes payload
							// bytes 3 to 130; packets with other tags pass the check but add
							// nothing.
							if(bcc == c) {
								//pkg ok
								if(readTemp[0] == 0x02) {
									//修改bmpTemp部分
									Common.memcpy(bmpTemp, readTemp, cmdDataLength, 3, 128);

									cmdDataLength += 128;
								} else if(readTemp[0] == 0x08) {
									Common.memcpy(bmpTemp, readTemp, cmdDataLength, 3, 128);

									cmdDataLength += 128;
									// A 0x08 packet marks the last image packet and wakes
									// ReadDataFGImg.
									bFGReadThreadEnabled = false;
								}

								nPkgCnt++;
								
							}
							
							// The state resets after every frame, good or bad, and parsing
							// continues with the next byte of the chunk instead of returning.
							head_count = 0;
							data_count = 0;
							data_length = 0;
						}
					}
				}
			}
		}
	}
	/**
	 * Posts to the handler's target only when a handler is set.
	 */
	private void sendMessage(int what, Object obj){
		if(handler!=null){
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
	
	/**
	 * Replaces the handler that later image messages are sent to; passing null stops them.
	 */
	public void setHandler(Handler handler){
		this.handler=handler;
	}
}
