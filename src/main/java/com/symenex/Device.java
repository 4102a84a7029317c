/*
 * Drives a serial-attached handset reader: it builds framed commands for UHF tag, barcode,
 * register and update operations, writes them to the FTDI device, and parses the replies on a
 * background thread. Replies to request/response commands land in the static ReturnPkg, where the
 * blocking getString/getBoolean helpers poll for them. Inventory results go into a static tag
 * queue, and barcode, battery, key and update events go to the current Handler. The constructor
 * starts SendAlive when a device was found and always starts the reader thread, so replies can be
 * seen only while that thread runs.
 */
package com.symenex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.symenex.pakage.UHFTag;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 射频读写部件的类 类中提供的方法 <b>不能在主线程中调用</b>，否则锁住主线程了，等待的是返回的数据，那返回的数据
 * 就堵在队列中得不到出队列，所以就得不到返回结果了。
 */
public class Device {
	static String tag = "HandsetLog";
	public FT_Device getDevice() {
		return device;
	}

	/**
	 * 打开就执行读取指令
	 */
	public Device(D2xxManager ftManager, Context context, Handler rhandler) {
		// The handler can be replaced later through setHandler; it is read from the reader thread,
		// which is why the field is volatile.
		handler = rhandler;
		deviceUtils = new DeviceUtils(context, ftManager);
		device = deviceUtils.getFtDevice();
		pkg = new CommandPkg();
		hfPkg = new HFCommandPkg();
		// Without an opened device there is no SendAlive, and sendAlive(boolean) returns early for
		// a null device.
		if (device != null) {
			if (sendAlive == null) {
				sendAlive = new SendAlive(device);
				sendAlive.setSendAlive(true);
			}
		}

		runRead();
	}

	public void setHandler(Handler rhandler) {
		handler = rhandler;
	}

	/**
	 * Null means events are dropped: every sendMessage overload checks it first.
	 */
	private volatile Handler handler;
	private FT_Device device;
	/**
	 * Loop flag of ReadDataThread; cleared by stopRead or by the thread itself when the device is
	 * found closed.
	 */
	volatile boolean bRunRead;
	// 读取的最大字节数
	public static final int MAX_NUM_BYTES = 65536;

	/**
	 * Allocated by each new ReadDataThread: readData takes raw reads and readTemp gathers one
	 * packet's payload, each up to MAX_NUM_BYTES bytes.
	 */
	byte[] readData;
	byte[] readTemp;
	int readCount;
	/**
	 * Header is head code, command, sequence, length low, length high; the payload and one check
	 * byte follow.
	 */
	final int HEAD_LENGTH = 5;// 数据包头的长度
	public static final byte HEAD_CODE = 0x1b;// 数据包包头的特征码
	/**
	 * Parser position counters; being static, they are shared by every Device instance and survive
	 * between reads, so a packet split over two reads is resumed.
	 */
	static int head_count = 0;
	static int data_count = 0;

	static int hf_head_count = 0;// RFID指令接收方面的
	static int hf_data_count = 0;

	DeviceUtils deviceUtils;
	CommandPkg pkg;
	SendAlive sendAlive;
	HFCommandPkg hfPkg;

	/**
	 * Command bytes sent by the device on its own, handled in doCommand next to the CommandCode
	 * replies.
	 */
	final byte DATA_BATTERY = 0x42;
	final byte DATA_INVENTORY = 0x55;// inventory
	final byte DATA_BARCODE = (byte) 0x82;// scan barcode
	final byte KEY_DOWN = 0x40;
	final byte KEY_UP = 0x41;

	/**
	 * 接收到的UHF的数据队列
	 */
	static final Queue<UHFTag> queueUHF = new ConcurrentLinkedQueue<UHFTag>();

	// 消息
	public static final int MSG_DATA_BARCODE = 100;
	/**
	 * Message what values posted to the handler by doCommand.
	 */
	public static final int MSG_KEY_DOWN = 101;
	public static final int MSG_KEY_UP = 102;
	public static final int MSG_FIND_OK = 103;
	public static final int MSG_SET_LOTNUMBER_OK = 104;
	public static final int MSG_NEXT_BIN = 105;
	public static final int MSG_DATA_BATTERY = 106;
	// 用来获取身份证的信息
	public static final int MSG_IDCARD_RET = 13;
	public static final int MSG_IDCARD_MSG = 14;
	public static final int MSG_IDCARD_BMP = 15;
	public static final int MSG_FINGER_BMP = 10;

	/**
	 * Polls the FTDI receive queue every 10 ms and feeds whatever bytes are waiting into
	 * translateData, until bRunRead is cleared or the device is no longer open.
	 */
	private class ReadDataThread extends Thread {
		public ReadDataThread() {
			this.setPriority(MAX_PRIORITY);// 线程的最高优先级
			// Each new reader gets fresh buffers, so a restart through runRead never reuses a
			// buffer still held by an earlier thread.
			readData = new byte[MAX_NUM_BYTES];
			readTemp = new byte[MAX_NUM_BYTES];
		}

		public void run() {
			super.run();
			while (bRunRead) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A closed device ends the loop and clears bRunRead, so a later runRead can start
				// a new reader.
				if (deviceUtils.getFtDeviceIsOpen() == false) {
					bRunRead = false;
					break;
				}

				// getQueueStatus reports how many bytes are waiting; reads are capped at the
				// buffer size, and any rest is taken on the next pass.
				readCount = device.getQueueStatus();
				if (readCount > 0) {
					if (readCount > MAX_NUM_BYTES)
						readCount = MAX_NUM_BYTES;
					device.read(readData, readCount);
					translateData(readData, readCount);
				}
			}
		}
	}

	/**
	 * 提取数据包
	 * 
	 * @param readData
	 * @param readCount
	 */
	private void translateData(byte[] readData, int readCount) {
		// Byte-wise state machine: head_count walks the five header bytes, data_count fills
		// readTemp up to the declared length, and the next byte is taken as the check byte.
		for (int i = 0; i < readCount; i++) {
			byte data = readData[i];

			if (head_count < HEAD_LENGTH)// 包头
			{
				switch (head_count) {
				case 0:
					// Bytes before a head code are discarded, which resynchronises after noise or
					// a broken packet.
					if (data == HEAD_CODE)// 包头特征码
					{
						head_count++;
					} else {
						head_count = 0;
					}
					break;

				case 1:
					pkg.setCommand(data);
					head_count++;
					break;

				case 2:
					pkg.setSequence(data);
					head_count++;
					break;

				// Length is little-endian: bytes 0x2C then 0x01 give a payload of 300.
				case 3:// length low
					pkg.setLengthL(data);
					head_count++;
					break;

				case 4:// length high
					pkg.setLengthH(data);
					head_count++;
					break;

				default:
					head_count = 0;
					break;
				}
			} else if (data_count < pkg.getLength())// 接收数据
			{
				// A zero-length packet skips this branch, so the byte after the header is taken
				// straight as the check byte.
				readTemp[data_count++] = data;
			} else// BCC
			{
				// The check byte is compared with Common.bcc over the gathered payload; a mismatch
				// drops the packet silently, and empty() resets the parser in both cases.
				byte bcc = Common.bcc(readTemp, 0, pkg.getLength());
				if (bcc == data) {
					pkg.setData(readTemp);
					doCommand();
				}
				empty();
			}
		}
	}

	private ReadDataThread readDataThread;

	/**
	 * 开始读取接收到的数据并进行处理赋值的线程.<br/>
	 */
	public void runRead() {
		// bRunRead is set here, before the thread starts, once the reader that stopRead ended is
		// over, so two never share the buffers.
		if (bRunRead == false) {
			Common.join(readDataThread);
			bRunRead = true;
			readDataThread = new ReadDataThread();
			readDataThread.start();
		}
	}

	/**
	 * 停止读取设备返回的信息的线程
	 */
	public void stopRead() {
		// Only clears the flag; the reader ends after its current 10 ms pass, and runRead joins it
		// before starting another.
		this.bRunRead = false;
	}

	/**
	 * 定时发送设备活着信息.<br/>
	 * 
	 * @param bSend 是否发送，当在程序某些地方不需要发送数据的时候可以停止发送
	 */
	public void sendAlive(boolean bSend) {
		if (device == null) {
			return;
		}
		// Created lazily so keep-alive can be switched on later for a device that has been opened.
		if (sendAlive == null) {
			sendAlive = new SendAlive(device);
		}
		sendAlive.setSendAlive(bSend);
	}

	/**
	 * 获取是否连接了设备.<br/>
	 * 
	 * @return true为已经打开且可以使用，false为没有打开或已经关闭
	 */
	public boolean getDeviceIsOpen() {
		return deviceUtils.getFtDeviceIsOpen();
	}

	/**
	 * 根据接收到的命令进行内部的数据设置（这个数据一般是其它类要用的）或发消息给主界面进行UI显示
	 */
	private void doCommand() {
		// Dispatches a complete, checked packet: inventory tags are queued, replies to blocking
		// requests are stored in ReturnPkg, and unsolicited events become handler messages.
		switch (pkg.getCommand()) {
		case DATA_INVENTORY: {
			// Fewer than 4 payload bytes cannot hold the two leading bytes plus an EPC, so the
			// packet is ignored.
			if (pkg.getLength() < 4)
				break;
			UHFTag tag = new UHFTag();
			// If Common.byteToInt gives 48 for the first byte, 48 / 8 * 2 yields a 12-byte EPC;
			// with a payload of 26 the TID is 26 - 2 - 12 = 12 bytes.
			int uid_size = Common.byteToInt(pkg.getData()[0]) / 8 * 2;// the
																		// first
																		// is
																		// count
																		// bit.
			int tid_size = pkg.getLength() - 2 - uid_size;
			tag.setEpcSize(uid_size);
			byte[] epc = new byte[uid_size + 2];// 注意这个epc是固定结构的，必须将uid一起放置，即放置的数据为【长度+EPC+PC】
			// The two leading bytes are copied along with the EPC, so the stored array is uid_size
			// + 2 bytes long.
			Common.memcpy(epc, pkg.getData(), 0, 0, uid_size + 2);
			tag.setEpc(epc);
			if (tid_size > 0) {
				tag.setTidSize(tid_size);
				byte[] tid = new byte[tid_size];
				// TID bytes start right after the two leading bytes and the EPC.
				Common.memcpy(tid, // dest
						pkg.getData(), // source
						0, // dest starting position
						2 + uid_size, // source starting position
						tid_size); // length
				tag.setTid(tid);
			} else {
				tag.setTidSize(0);
			}
			// The queue is unbounded here; getSize clears it once it holds more than 1000 tags.
			queueUHF.offer(tag);
		}
			break;
		case CommandCode.CMD_WRITE_MAC_REGISTER:
		case CommandCode.CMD_READ_MAC_REGISTER: case CommandCode.CMD_READ_OEM_REGISTER: case CommandCode.CMD_UHF_LOCK: case CommandCode.CMD_UHF_KILL:
		case CommandCode.CMD_WRITE_OEM_REGISTER:
		case CommandCode.CMD_UHF_POWER:
		case CommandCode.CMD_UHF_READ:
		case CommandCode.CMD_UHF_WRITE:
		case CommandCode.CMD_VERSION:// 获得版本信息
		{
			// Each of these replies overwrites the single shared ReturnPkg, which the
			// getString/getBoolean caller waiting for this command picks up.
			ReturnPkg.setHaveReturn(true);
			ReturnPkg.setCommand(pkg.getCommand());
			ReturnPkg.setLength(pkg.getLength());
			ReturnPkg.setData(pkg.getData());
		}
			break;
		case DATA_BARCODE:// 读取到条码
		{
			ReturnPkg.setHaveReturn(true);
			// Stored under CMD_BARCODE_SCAN so scanBarcode2 can wait for it, and also posted to
			// the UI as a string.
			ReturnPkg.setCommand(CommandCode.CMD_BARCODE_SCAN);
			ReturnPkg.setLength(pkg.getLength());
			ReturnPkg.setData(pkg.getData());
			// Decoded with the platform default charset.
			String strBarcode = new String(pkg.getData(), 0, pkg.getLength());
			// 将结果送到主界面显示UI
			sendMessage(MSG_DATA_BARCODE, strBarcode);
			break;
		}
		case DATA_BATTERY: // 电池电量
		{
			// The battery value from CommandPkg is scaled by 100 and truncated, so 0.876 becomes
			// 87.
			int power = (int) (pkg.getBattery() * 100);
			sendMessage(MSG_DATA_BATTERY, power);
			break;
		}
		case KEY_DOWN: {
			// Key and update events carry no data, only the message code.
			sendMessage(MSG_KEY_DOWN);
		}
			break;
		case KEY_UP: {
			sendMessage(MSG_KEY_UP);
		}
			break;
		case CommandCode.CMD_UPDATE_NEXT: {

			sendMessage(MSG_NEXT_BIN);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 清空组数据包的变量使之变量能正常的接收下一个数据包
	 */
	private void empty() {
		// Resetting both counters makes the next byte be tested as a head code again.
		head_count = 0;
		data_count = 0;
	}

	/**
	 * 读取设备的版本号
	 * 
	 * @return 用字符串显示的版本号的信息
	 */
	public String getVersion() {
		// Like every method that waits for a reply, this blocks up to about three seconds and
		// returns null on timeout.
		writeCommand(CommandCode.CMD_VERSION);
		return getString(CommandCode.CMD_VERSION, false);
	}

	/**
	 * 打开UHF模块.<br/>
	 */
	public void uhfPowerOn() {
		writeCommand(CommandCode.CMD_UHF_ON);
	}

	/**
	 * 关闭UHF模块
	 */
	public void uhfPowerOff() {
		writeCommand(CommandCode.CMD_UHF_OFF);
	}

	/**
	 * 读取标签,开始盘点标签.<br/>
	 */
	public void uhfInventory() {
		writeCommand(CommandCode.CMD_UHF_INVENTORY);
	}

	/**
	 * 停止寻找标签.<br/>
	 */
	public void uhfStopInventory() {
		writeCommand(CommandCode.CMD_UHF_STOP);
	}

	/**
	 * 进入内部设置的带TID的盘点模式
	 */
	public void setInventoryWithTID() {
		writeCommand(CommandCode.CMD_UHF_INVENTORY_TID);
	}

	/**
	 * 退出内部设置的带TID的盘点模式
	 */
	public void exitInventoryWithTID() {
		writeCommand(CommandCode.CMD_UHF_EXIT_TID);
	}

	/**
	 * 设置UHF的输出频率的功率
	 * 
	 * @param outPower //输出功率
	 * @param nWorkTime //工作时间
	 * @param nFreEnmitTime //停止时间
	 * @return boolean 成功否
	 */
	public boolean setUhfPower(int outPower, int nWorkTime, int nFreEnmitTime) {
		byte[] tmp = new byte[6];
		// Each value is sent as two bytes, high byte first: 300 becomes 0x01, 0x2C.
		tmp[0] = (byte) (outPower / 256);
		tmp[1] = (byte) (outPower % 256);
		tmp[2] = (byte) (nWorkTime / 256);
		tmp[3] = (byte) (nWorkTime % 256);
		tmp[4] = (byte) (nFreEnmitTime / 256);
		tmp[5] = (byte) (nFreEnmitTime % 256);

		writeCommand(CommandCode.CMD_UHF_POWER, tmp, 6);
		return getBoolean(CommandCode.CMD_UHF_POWER);
	}

	/**
	 * 读UHF标签
	 * 
	 * @param membank 读取标签的类型，EPC或者user bank
	 * @param offset 开始位置
	 * @param count 字节数，字为单位
	 * @param password 访问密码
	 * @param transfer 是否转换为十六进制字符串
	 * @return 读取到的数据的字符串
	 */
	public String readUhfTag(int membank, int offset, int count, byte[] password, boolean transfer) {
		// Payload is membank, offset and word count, then the 4-byte password in reverse order;
		// password must hold at least 4 bytes.
		byte[] tmp = new byte[7];
		tmp[0] = (byte) membank;
		tmp[1] = (byte) offset;
		tmp[2] = (byte) count;
		byte[] passwordTmp = new byte[4];
		passwordTmp[0] = password[3];
		passwordTmp[1] = password[2];
		passwordTmp[2] = password[1];
		passwordTmp[3] = password[0];
		Common.memcpy(tmp, passwordTmp, 3, 0, passwordTmp.length);
		writeCommand(CommandCode.CMD_UHF_READ, tmp, tmp.length);

		// With transfer true the reply is turned into text by Common.arrByte2String, otherwise
		// decoded directly as a String.
		return getString(CommandCode.CMD_UHF_READ, transfer);
	}

	/**
	 * 读UHF标签
	 * 
	 * @param membank
	 *            读取标签的类型，EPC或者user bank
	 * @param offset
	 *            开始位置
	 * @param count
	 *            字节数，字为单位
	 * @param password
	 *            访问密码
	 * @param outResult
	 *            存放读取到的数据
	 * @return 成功否
	 */
	public boolean readUhfTag(int membank, int offset, int count,
			byte[] password, byte[] outResult) {
		// count is in words, so outResult needs two bytes per word; when it is too small nothing
		// is sent.
		if (outResult.length < count * 2) {
			return false;
		}
		byte[] tmp = new byte[7];
		tmp[0] = (byte) membank;
		tmp[1] = (byte) offset;
		tmp[2] = (byte) count;
		byte[] passwordTmp = new byte[4];
		passwordTmp[0] = password[3];
		passwordTmp[1] = password[2];
		passwordTmp[2] = password[1];
		passwordTmp[3] = password[0];
		Common.memcpy(tmp, passwordTmp, 3, 0, passwordTmp.length);
		writeCommand(CommandCode.CMD_UHF_READ, tmp, tmp.length);
		return getBoolean(CommandCode.CMD_UHF_READ, outResult);
	}

	/**
	 * 写UHF标签
	 * 
	 * @param membank
	 *            标签的类型
	 * @param offset
	 *            开始位置，字为单位
	 * @param count
	 *            字数目
	 * @param password
	 *            标签的访问密码
	 * @param data
	 *            写入的数据
	 * @return 成功否
	 */
	public boolean writeUhfTag(int membank, int offset, int count,
			byte[] password, byte data[]) {
		// A 7-byte head (membank, offset, count, reversed password) followed by count words: count
		// 2 gives 11 bytes, and data must supply at least 4 of them.
		byte[] tmp = new byte[7 + count * 2];
		tmp[0] = (byte) membank;
		tmp[1] = (byte) offset;
		tmp[2] = (byte) count;
		byte[] passwordTmp = new byte[4];
		passwordTmp[0] = password[3];
		passwordTmp[1] = password[2];
		passwordTmp[2] = password[1];
		passwordTmp[3] = password[0];
		Common.memcpy(tmp, passwordTmp, 3, 0, passwordTmp.length);
		Common.memcpy(tmp, data, 7, 0, count * 2);

		writeCommand(CommandCode.CMD_UHF_WRITE, tmp, tmp.length);
		return getBoolean(CommandCode.CMD_UHF_WRITE);
	}

	/**
	 * 设置选择标签EPC
	 * 
	 * @param membank
	 *            标签的类型
	 * @param offset
	 *            偏移位置
	 * @param count
	 *            数据比特位数
	 * @param data
	 *            数据
	 */
	public void setSelect(int membank, int offset, int count, byte[] data) {
		// count is in bits and only whole bytes are copied: count 96 copies 12 data bytes into a
		// 17-byte payload, and count 100 also copies 12.
		byte[] tmp = new byte[5 + count / 8];

		tmp[0] = (byte) membank;
		tmp[1] = (byte) offset;
		// Offset and bit count are sent low byte first, unlike the register and power values.
		tmp[2] = (byte) (offset / 256);
		tmp[3] = (byte) count;
		tmp[4] = (byte) (count / 256);

		Common.memcpy(tmp, data, 5, 0, count / 8);

		writeCommand(CommandCode.CMD_SELECT, tmp, tmp.length);
	}

	/**
	 * 退出选择标签EPC.<br/>
	 */
	public void exitSelect() {
		writeCommand(CommandCode.CMD_SELECT_EXIT);
	}

	/**
	 * 写MAC寄存器
	 * 
	 * @param address
	 *            寄存器地址
	 * @param data
	 *            数据
	 * @return 成功否
	 */
	public boolean writeMacRegister(short address, int data) {
		byte[] tmp = new byte[6];
		// Address is sent high byte first, followed by the four data bytes high to low; the modulo
		// on the last byte yields the same low 8 bits as a mask would.
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);
		tmp[2] = (byte) (data >>> 24);
		tmp[3] = (byte) (data >>> 16);
		tmp[4] = (byte) (data >>> 8);
		tmp[5] = (byte) (data % 256);

		writeCommand(CommandCode.CMD_WRITE_MAC_REGISTER, tmp, tmp.length);
		return getBoolean(CommandCode.CMD_WRITE_MAC_REGISTER);
	}

	/**
	 * 读MAC寄存器
	 * 
	 * @param address
	 *            寄存器地址
	 * @return 寄存器数据
	 */
	public String readMacRegister(short address) {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);

		writeCommand(CommandCode.CMD_READ_MAC_REGISTER, tmp, tmp.length);
		// Register contents come back as text through Common.arrByte2String.
		return getString(CommandCode.CMD_READ_MAC_REGISTER, true);
	}

	/**
	 * 读MAC寄存器
	 * 
	 * @param address  寄存器地址
	 * @param data  保存结果的数据
	 * @return  boolean 成功否
	 */
	public boolean readMacRegister(short address, byte[] data) {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);

		writeCommand(CommandCode.CMD_READ_MAC_REGISTER, tmp, tmp.length);
		// Copies at most data.length bytes of the reply; the result is true as soon as any reply
		// to this command arrives.
		return getBoolean(CommandCode.CMD_READ_MAC_REGISTER, data);
	}

	/**
	 * 写OEM寄存器
	 * 
	 * @param address
	 *            寄存器地址
	 * @param data
	 *            数据
	 * @return 成功否
	 */
	public boolean writeOemRegister(short address, int data) {
		byte[] tmp = new byte[6];
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);
		tmp[2] = (byte) (data >>> 24);
		tmp[3] = (byte) (data >>> 16);
		tmp[4] = (byte) (data >>> 8);
		tmp[5] = (byte) (data % 256);

		writeCommand(CommandCode.CMD_WRITE_OEM_REGISTER, tmp, tmp.length);
		return getBoolean(CommandCode.CMD_WRITE_OEM_REGISTER);
	}

	/**
	 * 读OEM寄存器
	 * 
	 * @param address
	 *            寄存器地址
	 * @return 寄存器数据
	 */
	public String readOemRegister(short address) {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);

		writeCommand(CommandCode.CMD_READ_OEM_REGISTER, tmp, tmp.length);
		return getString(CommandCode.CMD_READ_OEM_REGISTER, true);
	}

	/**
	 * 读OEM寄存器
	 * 
	 * @param address
	 *            寄存器地址
	 * @param data
	 *            保存结果的数据
	 * @return 成功否
	 */
	public boolean readOemRegister(short address, byte[] data) {
		byte[] tmp = new byte[2];
		tmp[0] = (byte) (address / 256);
		tmp[1] = (byte) (address % 256);

		writeCommand(CommandCode.CMD_READ_OEM_REGISTER, tmp, tmp.length);
		return getBoolean(CommandCode.CMD_READ_OEM_REGISTER, data);
	}

	/**
	 * 锁定标签
	 * 
	 * @param lockType
	 *            锁定类型
	 * @param selectBlock
	 *            锁定的区域
	 * @param password
	 *            访问密码
	 * @return 成功否
	 */
	public boolean lockTag(LockType lockType, LockBlock selectBlock,
			byte[] password) {
		byte[] tmp = new byte[6];

		// Lock action and target bank are encoded as small codes in the first two bytes, followed
		// by the reversed password.
		switch (lockType) {
		case ACCESSIBLE:
			tmp[0] = 0x00;
			break;
		case ALWAYS_ACCESSIBLE:
			tmp[0] = 0x01;
			break;
		case SECURED_ACCESSIBLE:
			tmp[0] = 0x02;
			break;
		case ALWAYS_NOT_ACCESSIBLE:
			tmp[0] = 0x03;
			break;
		}

		switch (selectBlock) {
		case KILL_PASSWORD:
			tmp[1] = 0x00;
			break;
		case ACCESS_PASSWORD:
			tmp[1] = 0x01;
			break;
		case EPC_BANK:
			tmp[1] = 0x02;
			break;
		case TID_BANK:
			tmp[1] = 0x03;
			break;
		case USER_BANK:
			tmp[1] = 0x04;
			break;
		}

		byte[] passwordTmp = new byte[4];
		passwordTmp[0] = password[3];
		passwordTmp[1] = password[2];
		passwordTmp[2] = password[1];
		passwordTmp[3] = password[0];
		Common.memcpy(tmp, passwordTmp, 2, 0, passwordTmp.length);

		writeCommand(CommandCode.CMD_UHF_LOCK, tmp, tmp.length);

		// buf starts at zero, so a reply without data leaves the zero byte in place; success needs
		// a reply and a first byte whose byteToInt value is zero or less.
		byte[] buf = new byte[1];
		if (getBoolean(CommandCode.CMD_UHF_LOCK, buf)) {
			if (Common.byteToInt(buf[0]) <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 杀死标签
	 * 
	 * @param password
	 *            访问密码
	 * @return 成功否
	 */
	public boolean killTag(byte[] password) {
		// The password is passed through in the order given, without the byte reversal the other
		// tag commands apply.
		writeCommand(CommandCode.CMD_UHF_KILL, password, password.length);

		byte[] buf = new byte[1];
		if (getBoolean(CommandCode.CMD_UHF_KILL, buf)) {
			if (Common.byteToInt(buf[0]) <= 0) {
				return true;
			}
		}

		return false;
	}

	// 锁定区域
	public enum LockBlock {
		KILL_PASSWORD, ACCESS_PASSWORD, EPC_BANK, TID_BANK, USER_BANK
	}

	// 锁定类型
	public enum LockType {
		ACCESSIBLE,
		ALWAYS_ACCESSIBLE,
		SECURED_ACCESSIBLE,
		ALWAYS_NOT_ACCESSIBLE
	}

	/**
	 * 打开条码模块
	 */
	public void barcodePowerOn() {
		writeCommand(CommandCode.CMD_BARCODE_ON);
	}

	/**
	 * 关闭条码模块
	 */
	public void barcodePowerOff() {
		writeCommand(CommandCode.CMD_BARCODE_OFF);
	}

	/**
	 * 扫描条码标签.<br/>
	 */
	public void scanBarcode() {
		writeCommand(CommandCode.CMD_BARCODE_SCAN);
	}

	/**
	 * 扫描条码标签,并获得返回值
	 * @return String 
	 */
	public String scanBarcode2() {
		writeCommand(CommandCode.CMD_BARCODE_SCAN);
		return getString(CommandCode.CMD_BARCODE_SCAN, false);
	}

	/**
	 * 发送数据
	 * 
	 * @param data 数据包
	 * @param length 要发送的长度
	 */
	private void write(byte[] data, int length) {
		if (device == null || device.isOpen() == false)
			return;

		device.write(data, length);
	}

	/**
	 * 发送不带数据的基本指令
	 * 
	 */
	private void writeCommand(byte command) {
		// Fixed 8-byte frame: head code, command, sequence 0, length 2 as little-endian, two zero
		// data bytes and a zero final byte.
		byte[] tmp = new byte[8];
		tmp[0] = HEAD_CODE;
		tmp[1] = command;
		tmp[2] = (byte) 0x00;
		tmp[3] = (byte) 0x02;
		tmp[4] = (byte) 0x00;
		tmp[5] = (byte) 0x00;
		tmp[6] = (byte) 0x00;
		tmp[7] = (byte) 0x00;
		write(tmp, tmp.length);
	}

	/**
	 * 发送指令.<p/>
	 * 长度大于128时分批发送
	 * @param command  指令
	 * @param data  要发送的数据
	 * @param length  数据长度
	 */
	private void writeCommand(byte command, byte[] data, int length) {
		// Frame is header, payload and a Common.bcc check byte over the payload, so it is always 6
		// bytes longer than the payload.
		byte[] tmp = new byte[6 + length];
		tmp[0] = HEAD_CODE;
		tmp[1] = command;
		tmp[2] = (byte) 0x00;
		tmp[3] = (byte) (length % 256);
		tmp[4] = (byte) (length / 256);
		Common.memcpy(tmp, data, 5, 0, length);
		tmp[5 + length] = Common.bcc(data, 0, length);

		
		// The frame goes out in 128-byte slices with a 50 ms pause after each full slice: a
		// 206-byte frame is sent as one 128-byte slice, then 78 bytes.
		int sendTimes =tmp.length/128;
		int lastSend=tmp.length%128;	
		byte[] btArray = new byte[128];
		
		
		for(int i = 0;i<sendTimes;i++){
			Common.memcpy(btArray, tmp, 0, i*128, 128);
			write(btArray, 128);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
		
		// The shared slice buffer is reused; only the first lastSend bytes are written, so any
		// older content after them is not sent.
		if(lastSend>0){
			Common.memcpy(btArray, tmp, 0, sendTimes*128, lastSend);
			write(btArray, lastSend);
		}
	}

	/**
	 * 更新程序指令发送.<br/>
	 * 发送升级的程序
	 * @param seq  seq为包的序号，
	 * @param data data为数据内容；
	 * @param length  数据长度，最大为1018
	 */	
	public void updateCommand(byte seq, byte[] data, int length) {
		// Fixed 1024-byte buffer: five header bytes, data and one check byte leave room for at
		// most 1018 data bytes.
		byte[] tmp = new byte[1024];
		tmp[0] = HEAD_CODE;
		tmp[1] = CommandCode.CMD_UPDATE;
		tmp[2] = seq;
		tmp[3] = (byte) (length % 256);
		tmp[4] = (byte) (length / 256);
		if (length > 0) {
			Common.memcpy(tmp, data, 5, 0, length);// 直接填充到该数组中
		}
		// The check byte is taken over the data already copied into tmp, starting at offset 5.
		tmp[5 + length] = Common.bcc(tmp, 5, length);//异或校验

		// Unlike writeCommand, the whole frame is written at once without slicing.
		write(tmp, 6 + length);
	}
	

	/**
	 * 获得在输入队列中的标签uhf的数目
	 * 
	 * @return int
	 */
	public int getSize() {
		// More than 1000 waiting tags makes this clear the queue and report 0, so those tags are
		// lost.
		int size = queueUHF.size();
		if(size>1000){
			queueUHF.clear();//清空
			return 0;
		}
		return size;
	}

	/**
	 * 在队列中拿走第一个uhf队列标签(删除首项元素).
	 * 
	 * @return UHFTag
	 */
	public UHFTag getItem() {
		try {
			// poll removes the head of the queue and returns null when it is empty.
			return queueUHF.poll();
	       } catch (Exception e) {
		    queueUHF.clear();
		    return null;
	       }
	}

	/**
	 * 通过handler发送消息
	 * @param msg
	 */
	private void sendMessage(int msg) {
		// Posts with no payload; nothing is sent when no handler is set.
		if (handler != null) {
			handler.sendEmptyMessage(msg);
		}
	}

	private void sendMessage(int msg, String arg) {
		if (handler != null) {
			Message m = handler.obtainMessage(msg, arg);
			m.sendToTarget();
		}
	}

	private void sendMessage(int msg, int arg) {
		if (handler != null) {
			// No (int, int) form exists with two arguments, so the int is boxed into msg.obj as an
			// Integer rather than arg1.
			Message m = handler.obtainMessage(msg, arg);
			m.sendToTarget();
		}
	}

	/**
	 * 根据指定的命令返回字符串存组数据的对象中取得的字符串型的返回值
	 * @param command
	 * @param toHex
	 * @return String
	 */
	private String getString(byte command, boolean toHex) {
		// Clears the shared reply state, then polls every 200 ms; count rises by 200 per pass, so
		// it gives up after 15 passes, about three seconds.
		ReturnPkg.initialize();
		int count = 0;
		while (count < 3000) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}

			// A reply is accepted only when its command matches, so a reply stored for another
			// command is ignored until the timeout.
			if (ReturnPkg.isHaveReturn() && ReturnPkg.getCommand() == command) {
				if (toHex) {
					return Common.arrByte2String(ReturnPkg.getData(), 0, ReturnPkg.getLength());
				} else {
					// Decoded with the platform default charset over the reply length.
					return new String(ReturnPkg.getData(), 0, ReturnPkg.getLength());
				}
			}
			count += 200;
		}
		return null;
	}

	/**
	 * 根据指定命令返回一个baolean值，针对有结果深层次的命令或静待时间不宜过长的情况.<br/>
	 * 由于以线程同步的原因这个方法不能在Activity的Ui线程中使用,否则程序卡死
	 * @param command  指定的命令
	 * @return boolean  true 在3秒之内找到了命令并作出了处理
	 */
	private boolean getBoolean(byte command) {
		ReturnPkg.initialize();
		int count = 0;
		while (count < 3000) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}

			// Only the arrival of a matching reply counts; its data is not examined.
			if (ReturnPkg.isHaveReturn() && ReturnPkg.getCommand() == command) {
				return true;
			}
			count += 200;
		}
		return false;
	}

	/**
	 *根据指定的命令以及的字节数组，判断是否有了返回数据或返回的数据命令是否符合要求，以及已经符合要求则把返回的数据填充到指定的字节数组，有几何空间限制.<br/>
	 * @param command  指定的命令
	 * @param result [out] 存放返回的数据
	 * @return boolean 成功否
	 */
	private boolean getBoolean(byte command, byte[] result) {
		ReturnPkg.initialize();
		int count = 0;
		while (count < 3000) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}

			if (ReturnPkg.isHaveReturn() && ReturnPkg.getCommand() == command) {
				// Copies min(result.length, reply length) bytes; any bytes of result beyond that
				// keep their earlier values.
				int rcount = result.length;
				if (rcount > ReturnPkg.getLength())
					rcount = ReturnPkg.getLength();

				Common.memcpy(result, ReturnPkg.getData(), 0, 0, rcount);

				return true;
			}

			count += 200;
		}

		return false;
	}
}
