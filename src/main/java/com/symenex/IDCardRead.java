/*
 * Talks to a card reader attached to an FT_Device and reports results through an Android Handler.
 * idCardSend wraps each command in a HEAD_CODE frame with a checksum. An IDCardThread started by
 * runRead polls the device queue and feeds each chunk to translateData. translateData parses
 * frames byte by byte, keeping its place in head_count and data_count across chunks, and posts
 * each complete frame as MSG_IDCARD_RET. For a full 1288-byte record it also posts the decoded
 * text fields and writes the unpacked picture to a bitmap file. The reader runs until stopRead
 * clears bRunRead.
 */
package com.symenex;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.example.jni.ImgDecode;
import com.ftdi.j2xx.FT_Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class IDCardRead {

	final String tag = "AlexSample";

	private FT_Device device;
	private Handler handler;

	public IDCardRead(FT_Device device, Handler handler) {
		this.device = device;
		this.handler = handler;

		pkg = new IDCardReadPkg();
	}

	private volatile boolean bRunRead;
	/**
	 * readData takes a raw chunk; readTemp gathers one frame's payload and becomes pkg's data when
	 * the frame completes.
	 */
	private byte[] readData = new byte[0x10000];
	private byte[] readTemp = new byte[0x10000];
	/**
	 * inRawData holds the 1024 packed picture bytes of a record, and outImg holds their unpacked
	 * form from img.
	 */
	private byte[] inRawData = new byte[1024];
	private byte[] outImg = new byte[40000];
	ImgDecode img = new ImgDecode();

	private IDCardThread readThread;

	/**
	 * Starts a reader only when none is running, once the one that stopRead ended is over. stopRead
	 * makes it exit after the chunk in hand.
	 */
	public void runRead() {
		
		if (!bRunRead) {
			Common.join(readThread);
			bRunRead = true;
			readThread = new IDCardThread();
			readThread.start();
		}

	}

	public void stopRead() {
		bRunRead = false;
	}

	class IDCardThread extends Thread {
		final int USB_DATA_BUFFER = 8192;
		int readCount = 0;
		int msg_length = 0;
		int bmp_length = 0;

		IDCardThread() {
			setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			while (bRunRead) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// While the device is closed the loop idles instead of ending, so only stopRead
				// stops it.
				if (device.isOpen())
					readCount = device.getQueueStatus();
				else
					readCount = 0;

				if (readCount > 0) {
					// Chunks are capped at 8192 bytes, well within the 0x10000 readData.
					if (readCount > USB_DATA_BUFFER)
						readCount = USB_DATA_BUFFER;
					device.read(readData, readCount);
					translateData(readData, readCount);
				}

			}
		}
	}

	IDCardReadPkg pkg;
	/**
	 * Parser position kept between chunks: head_count counts header bytes (0 to 7), and data_count
	 * counts payload bytes stored.
	 */
	int head_count;
	int data_count;

	final int HEAD_LENGTH = 7;
	final byte HEAD_CODE = 0x1b;
	final byte DATA_HF = 0x32;
	/**
	 * These are declared int but cast through byte, so they hold the negative values that a byte
	 * with that bit pattern compares equal to. With a plain 0xaa (170) the header check could
	 * never match.
	 */
	final int HEAD_AA = (byte) 0xaa;
	final int HEAD_96 = (byte) 0x96;
	final int HEAD_69 = 0x69;

	public void translateData(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			byte temp = data[i];

			// Header: three 0xAA bytes, 0x96, 0x69, then the payload length as a high byte and a
			// low byte.
			if (head_count < HEAD_LENGTH) {
				switch (head_count) {
				case 0:
				case 1:
				case 2:
					// A mismatch drops back to 0, so a frame may begin after any noise; the
					// mismatching byte is not retried as a new start.
					if (temp == HEAD_AA)
						head_count++;
					else
						head_count = 0;
					break;
				case 3:
					if (temp == HEAD_96)
						head_count++;
					else
						head_count = 0;
					break;
				case 4:
					if (temp == HEAD_69)
						head_count++;
					else
						head_count = 0;
					break;
				case 5:
					pkg.setLengthH(temp);
					head_count++;
					break;
				case 6:
					pkg.setLengthL(temp);
					head_count++;
					break;
				}
			} else {
				// The byte that completes the payload is stored and the frame finishes in the same
				// pass. A zero length finishes on the first byte after the header, without storing
				// that byte.
				if (data_count < pkg.getLength()) {
					readTemp[data_count++] = temp;
				}

				if (data_count == pkg.getLength()) {
					// pkg's data is now readTemp itself, which the next frame's bytes overwrite.
					pkg.setData(readTemp);
					// arg1 is the unsigned payload byte at index 2, and arg2 is the payload
					// length.
					sendMessage(Device.MSG_IDCARD_RET, pkg.getData(2), pkg.getLength());

					// 1288 = 7 leading bytes + 256 text bytes + 1024 picture bytes + 1 final byte.
					// The two length fields at indices 3-4 and 5-6 must confirm the 256 and 1024
					// split.
					if (pkg.getLength() == 1288) {
						int infomsgLength = pkg.getData(3) * 256 + pkg.getData(4);
						int pictureLength = pkg.getData(5) * 256 + pkg.getData(6);

						if (infomsgLength == 256 && pictureLength == 1024) {
							IDCardInfos reply = new IDCardInfos();

							reply.setName(pkg.getName());
							reply.setSex(pkg.getSex());
							reply.setNation(pkg.getNation());
							reply.setBirth(pkg.getBirth());
							reply.setAddress(pkg.getAddress());

							reply.setNo(pkg.getNo());
							reply.setGov(pkg.getGov());
							reply.setStart(pkg.getStart());
							reply.setEnd(pkg.getEnd());
							reply.setNewAddress(pkg.getNewAddress());

							sendMessage(Device.MSG_IDCARD_MSG, reply);

							// The picture starts at index 263, right after the 7 leading bytes and
							// the 256 text bytes.
							Common.memcpy(inRawData, pkg.getData(), 0, 263, 1024);

							// The return value is used as the number of bytes of outImg written to
							// the file.
							int outImgLen = img.unpackData(inRawData, outImg);
							try {
								// The file goes in a fixed subfolder of the public Pictures
								// directory. Any IOException is only printed, and then no picture
								// message is sent.
								File mediaStorageDir = new File(
										Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
										"CMC168MIDCARD");

								// Create the storage directory if it does not exist
								if (!mediaStorageDir.exists()) {
									if (!mediaStorageDir.mkdirs()) {
										Log.d("CMCID", "failed to" + "create directory");
										throw new IOException("failed to create directory");
									}
								}

								// Any earlier IDCARD.bmp is deleted first, so each record
								// overwrites the same file; the path is posted only once the new
								// file has been created and written.
								File imgFile = new File(mediaStorageDir, "IDCARD.bmp");
								if (imgFile.exists())
										imgFile.delete();
								if (imgFile.createNewFile()) {
									try (FileOutputStream fos = new FileOutputStream(imgFile)) {
										fos.write(outImg, 0, outImgLen);
									}

									String imgPath = mediaStorageDir.getPath() + "/" + "IDCARD.bmp";
									sendMessage(Device.MSG_IDCARD_BMP, imgPath);
								}

							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}
					empty();
				}
			}
		}
	}

	/**
	 * View over one frame's payload: the length comes from the two header bytes, and the getters
	 * cut fixed-width UTF-16LE fields out of data.
	 */
	class IDCardReadPkg {
		/**
		 * @return the lengthL
		 */
		public byte getLengthL() {
			return lengthL;
		}

		/**
		 * @param lengthL
		 *            the lengthL to set
		 */
		public void setLengthL(byte lengthL) {
			this.lengthL = lengthL;
		}

		/**
		 * @return the lengthH
		 */
		public byte getLengthH() {
			return lengthH;
		}

		/**
		 * @param lengthH
		 *            the lengthH to set
		 */
		public void setLengthH(byte lengthH) {
			this.lengthH = lengthH;
		}

		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}

		/**
		 * @param data
		 *            the data to set
		 */
		public void setData(byte[] data) {
			this.data = data;
		}

		private byte lengthL;
		private byte lengthH;
		private byte[] data = new byte[65536];

		public int getLength() {
			// Computed as the unsigned high byte times 256 plus the unsigned low byte; for
			// example, 0x05 and 0x08 give 1288.
			int l = Common.byteToInt(lengthL) + Common.byteToInt(lengthH) * 256;
			if (l > 65536)
				l = 0;
			return l;
		}

		public int getData(int offset) {
			// Returns the byte as an unsigned value from 0 to 255.
			return Common.byteToInt(data[offset]);
		}

		/**
		 * Widths in bytes. The text fields start at offset + msg_length + bmp_length = 7, and
		 * their widths add up to 256, the info length the parser requires.
		 */
		int offset = 3;
		int msg_length = 2;
		int bmp_length = 2;

		int name_length = 30;
		int sex_length = 2;
		int nation_length = 4;
		int birth_length = 16;
		int address_length = 70;

		int no_length = 36;
		int gov_length = 30;
		int start_length = 16;
		int end_length = 16;
		int new_length = 36;
		
		public String getName() {
			// Name spans payload bytes 7 to 36, which decode to 15 UTF-16LE characters.
			return getString(offset + msg_length + bmp_length, name_length);
		}

		public String getSex() {
			return getString(offset + msg_length + bmp_length + name_length, sex_length);
		}

		public String getNation() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length, nation_length);
		}

		public String getBirth() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length + nation_length, birth_length);
		}

		public String getAddress() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length,
					address_length);
		}

		public String getNo() {
			// The number field starts at byte 7 + 30 + 2 + 4 + 16 + 70 = 129.
			return getString(
					offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length
							+ address_length,
					no_length);
		}

		public String getGov() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length
					+ address_length + no_length, gov_length);
		}

		public String getStart() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length
					+ address_length + no_length + gov_length, start_length);
		}

		public String getEnd() {
			return getString(offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length
					+ address_length + no_length + gov_length + start_length, end_length);
		}

		public String getNewAddress() {
			// This field starts at byte 227 and ends at 263, where the picture begins.
			return getString(
					offset + msg_length + bmp_length + name_length + sex_length + nation_length + birth_length
							+ address_length + no_length + gov_length + start_length + end_length,
					new_length);
		}

		/**
		 * Every two bytes become one UTF-16LE character, and the string keeps whatever fills the
		 * rest of the field. Java platforms must support UTF-16LE, so the null return is only
		 * reached if the charset is missing.
		 */
		public String getString(int offset, int count) {
			try {
				return new String(data, offset, count, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private void empty() {
		head_count = 0;
		data_count = 0;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Messages are dropped while no handler is set; otherwise they go to the handler's own thread
	 * rather than running on the reader thread.
	 */
	private void sendMessage(int msgType, Object outObject) {
		if (handler != null) {
			handler.obtainMessage(msgType, outObject).sendToTarget();
		}
	}

	private void sendMessage(int messageType, int arg1, int arg2) {
		if (handler != null) {
			handler.obtainMessage(messageType, arg1, arg2).sendToTarget();
		}
	}

	/**
	 * 身份证打开指令
	 */
	public void on() {

		writeCommand(CommandCode.CMD_IDCARD_ON);
	}

	/**
	 * 身份证关闭指令
	 */
	public void off() {

		writeCommand(CommandCode.CMD_IDCARD_OFF);
	}

	/**
	 * 身份证寻卡
	 */
	public void idCardFind() {
		// The command begins with the same five start bytes that translateData looks for in
		// replies; idCardSend adds the outer frame.
		byte[] sendData = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00,
				(byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) 0x22 };
		idCardSend(sendData.length, sendData);
	}

	/**
	 * 身份证选卡
	 */
	public void idCardSelect() {
		byte[] sendData = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00,
				(byte) 0x03, (byte) 0x20, (byte) 0x02, (byte) 0x21 };
		idCardSend(sendData.length, sendData);
	}

	/**
	 * 身份证读取指令
	 */
	public void idCardRead() {
		byte[] sendData = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00,
				(byte) 0x03, (byte) 0x30, (byte) 0x01, (byte) 0x32 };
		idCardSend(sendData.length, sendData);
	}

	/**
	 * Outer frame: HEAD_CODE, 0x3C, 0, the length low byte then high byte (the reverse of the
	 * reply header's order), the data, and a checksum of the data. A 10-byte command becomes a
	 * 16-byte write with length bytes 10 and 0.
	 */
	private void idCardSend(int length, byte[] data) {
		byte[] writeBuffer = new byte[6 + length];
		writeBuffer[0] = HEAD_CODE;
		writeBuffer[1] = 0x3C;
		writeBuffer[2] = 0x00;
		writeBuffer[3] = (byte) (length % 256);
		writeBuffer[4] = (byte) (length / 256);
		Common.memcpy(writeBuffer, data, 5, 0, length);
		writeBuffer[length + 5] = Common.bcc(data, 0, length);
		write(writeBuffer, writeBuffer.length);
	}

	/**
	 * Writes are dropped when the device is null or closed.
	 */
	private void write(byte[] writeBuffer, int size) {
		if (device != null && device.isOpen()) {
			device.write(writeBuffer, size);
		}
	}

	private void writeCommand(byte command) {
		// Fixed 8-byte frame with no payload or checksum, used by on and off.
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

	/**
	 * Holder for the strings decoded from one 1288-byte record, posted as the object of
	 * MSG_IDCARD_MSG.
	 */
	public class IDCardInfos {
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the sex
		 */
		public String getSex() {
			return sex;
		}

		/**
		 * @param sex
		 *            the sex to set
		 */
		public void setSex(String sex) {
			this.sex = sex;
		}

		/**
		 * @return the nation
		 */
		public String getNation() {
			return nation;
		}

		/**
		 * @param nation
		 *            the nation to set
		 */
		public void setNation(String nation) {
			this.nation = nation;
		}

		/**
		 * @return the birth
		 */
		public String getBirth() {
			return birth;
		}

		/**
		 * @param birth
		 *            the birth to set
		 */
		public void setBirth(String birth) {
			this.birth = birth;
		}

		/**
		 * @return the address
		 */
		public String getAddress() {
			return address;
		}

		/**
		 * @param address
		 *            the address to set
		 */
		public void setAddress(String address) {
			this.address = address;
		}

		/**
		 * @return the no
		 */
		public String getNo() {
			return no;
		}

		/**
		 * @param no
		 *            the no to set
		 */
		public void setNo(String no) {
			this.no = no;
		}

		/**
		 * @return the gov
		 */
		public String getGov() {
			return gov;
		}

		/**
		 * @param gov
		 *            the gov to set
		 */
		public void setGov(String gov) {
			this.gov = gov;
		}

		/**
		 * @return the start
		 */
		public String getStart() {
			return start;
		}

		/**
		 * @param start
		 *            the start to set
		 */
		public void setStart(String start) {
			this.start = start;
		}

		/**
		 * @return the end
		 */
		public String getEnd() {
			return end;
		}

		/**
		 * @param end
		 *            the end to set
		 */
		public void setEnd(String end) {
			this.end = end;
		}

		/**
		 * @return the newAddress
		 */
		public String getNewAddress() {
			return newAddress;
		}

		/**
		 * @param newAddress
		 *            the newAddress to set
		 */
		public void setNewAddress(String newAddress) {
			this.newAddress = newAddress;
		}

		private String name;
		private String sex;
		private String nation;
		private String birth;
		private String address;

		private String no;
		private String gov;
		private String start;
		private String end;
		private String newAddress;
	}

}
