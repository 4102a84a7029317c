/*
 * Streams bytes from an FTDI USB device on a background thread, decodes framed tag reports and
 * command replies, and queues the reports for callers to poll. The read thread drains the device
 * every 10 ms into readData and hands each chunk to translateData. The parser's state in
 * head_count and data_count survives across chunks, so a frame may span two reads. Checked frames
 * go through doCommand to transFind or transSlim, which either put ActiveTag objects on a static
 * queue read back with getSize and getItem, or post replies to the Handler. Outgoing find and lot
 * commands are wrapped twice, an inner frame inside an outer one, before write.
 */
package com.symenex;

import android.os.Handler;

import com.ftdi.j2xx.FT_Device;
import com.symenex.pakage.ActiveTag;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Active {

    private FT_Device device;
    private Handler handler;
    /**
     * Set by runRead and cleared by stopRead or by the reader when the device closes; volatile
     * because the reader thread tests it on every loop.
     */
    private volatile boolean bRunRead;

    /**
     * Written by setReceiveFindTag on caller threads and read by the reader thread; it also gates
     * type 0x98 reports.
     */
    private volatile boolean bCMC3606;// 是否接收寻物标签
    private volatile boolean bCMC3609;// 是否接收瘦型标签

    /**
     * Bytes before the payload: head code, command, three sequence bytes, then the length byte.
     */
    static int ACTIVE_HEAD_LENGTH = 6;
    static byte DATA_ACTIVE = (byte) 0xF5;

    final byte ACTIVE_CMD = (byte) 0x75;
    final byte		HEAD_CODE		= (byte)0x1B;
    final byte		CMD_HF				= (byte)0x32;
    ActiveCommandPkg pkg;


    public final static int CMC3606 = 0x96;
    public final static int CMC3608 = 0x98;
    /**
     * Payload lengths that pick the parser in doCommand: 7 for find tags, 5 for slim tags; frames
     * of any other length are ignored.
     */
    final static int CMC3606_LENGTH = 7;

    public final static int CMC3609 = 0x9A;
    final static int CMC3609_LENGTH = 5;

    /**
     * Static, so tags from every Active instance land in one queue; ConcurrentLinkedQueue lets the
     * reader offer while callers poll.
     */
    static Queue<ActiveTag> queueActive = new ConcurrentLinkedQueue<>();
    byte[] readData;

    byte[] readTemp;

    /**
     * Reading starts at once, but both receive flags start false, so tag reports are dropped until
     * a setter enables them.
     */
    public Active(FT_Device device,Handler handler) {
        this.device = device;
        this.handler = handler;
        pkg = new ActiveCommandPkg();
        runRead();
    }

    ActiveReadThread readThread;

    public void runRead() {
        // The reader that stopRead ended is waited for, so two never share the buffers.
        if (!bRunRead) {
            Common.join(readThread);
            bRunRead = true;
            readThread = new ActiveReadThread();
            readThread.start();
        }
    }

    public void stopRead() {
        // The thread notices this after its current sleep and read. It also exits on its own when
        // the device closes, and clears the flag so that runRead can start another.
        bRunRead = false;
    }

    class ActiveReadThread extends Thread {
        int readCount = 0;

        public ActiveReadThread() {
            this.setPriority(Thread.MAX_PRIORITY);

            // The buffers belong to the outer instance and are replaced for each new reader;
            // readData matches the 0x10000 clamp in run.
            readData = new byte[0x10000];
            readTemp = new byte[0x100];
        }

        public void run() {
            super.run();
            while (bRunRead) {
                try {
                    // An interrupt is only logged, so the loop ends solely through bRunRead or a
                    // closed device.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!device.isOpen()) {
                    bRunRead = false;
                    break;
                }
                // Number of bytes waiting in the driver queue, clamped so device.read cannot
                // overfill readData.
                readCount = device.getQueueStatus();
                if (readCount > 0) {
                    if (readCount > 0x10000) {
                        readCount = 0x10000;
                    }

                    device.read(readData, readCount);
                    translateData(readData, readCount);
                }
            }
        }
    }

    int	head_count = 0;
    int	data_count = 0;
    /**
     * Each byte advances a state machine. Example frame 1B F5 s s s 05 d0 d1 d2 d3 d4 c: the first
     * six bytes fill head_count, five payload bytes go into readTemp, and the next byte c is
     * compared with the BCC of those five.
     */
    private void translateData(byte[] buff, int count) {
        for (int i = 0; i < count; i++) {
            byte data = buff[i];
            if (head_count < ACTIVE_HEAD_LENGTH) {// 确认头码
                switch (head_count) {
                    case 0:
                        if (data == HEAD_CODE) {
                            head_count++;
                        } else {
                            head_count = 0;
                        }
                        break;
                    case 1:
                        // A wrong command byte drops the frame; that byte is not re-tested as a
                        // head code.
                        if (data == DATA_ACTIVE) {
                            pkg.setCommand(data);// 命令
                            head_count++;
                        } else {
                            head_count = 0;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        head_count++;// 序号
                        break;
                    case 5:
                        pkg.setLength(data);// 包长度
                        head_count++;
                        break;
                }
            } else {// 确认包长度
                if (data_count < pkg.getLength()) {
                    readTemp[data_count++] = data;
                } else {
                    // Once data_count has reached the length, this byte is the checksum, not
                    // payload.
                    byte bcc = Common.bcc(readTemp, 0, pkg.getLength());

                    if (bcc == data) {
                        pkg.setData(readTemp);
                        /** 执行命令 */
                        doCommand(pkg);
                    }
                    // The reset runs whether or not the checksum matched, so a bad frame is
                    // discarded and scanning restarts at the next head code.
                    empty();
                }
            }
        }
    }

    /**
     * Only frames with command 0xF5 get here from translateData, so the payload length alone
     * decides the tag kind.
     */
    private void doCommand(ActiveCommandPkg pkg) {
        if (pkg.getCommand() == DATA_ACTIVE) {
            switch (pkg.getLength()) {
                case CMC3606_LENGTH:
                    transFind(pkg.getData());
                    break;
                case CMC3609_LENGTH:
                    transSlim(pkg.getData());
                    break;
            }
        }
    }

    /**
     * Byte 4 is a battery level when it is at most 5; larger values are read as reply codes.
     * Layout: bytes 0–3 tag id with byte 0 doubling as the type, byte 4, then bytes 5–6 the lot
     * number. Reports of other types, or while bCMC3606 is false, are built and dropped.
     */
    private void transFind(byte[] data) {
        ActiveTag tag =new ActiveTag();
        if(Common.byteToInt(data[4]) <= 5) {
            tag.setTagType(Common.byteToInt(data[0]));
            tag.setTagId(Common.arrByte2String(data, 0, 4));
            tag.setLotNO(Common.arrByte2String(data, 5, 2));
            tag.setBattery(Common.byteToInt(data[4]));
            if (bCMC3606 && Common.byteToInt(data[0]) == CMC3606) {
                queueActive.offer(tag);
            }
            if (bCMC3606 && Common.byteToInt(data[0]) == CMC3608) {
                queueActive.offer(tag);
            }
        }else{
            String tagid = Common.arrByte2String(data, 0, 4);
            // 0x92 posts MSG_FIND_OK and 0x98 posts MSG_SET_LOTNUMBER_OK, each with the tag id
            // text; other codes are ignored.
            if(Common.byteToInt(data[4]) == 0x92){
                //标签已到达目的地
                sendMessage(Device.MSG_FIND_OK,tagid);
            }else if(Common.byteToInt(data[4]) == CMC3608){
                //无效命令
                sendMessage(Device.MSG_SET_LOTNUMBER_OK,tagid);
            }
        }
    }

    /**
     * Bytes 0–3 are the id with byte 0 as the type, and byte 4 is the battery; a tag is queued
     * only for type 0x9A while slim reception is on.
     */
    private void transSlim(byte[] data) {
        ActiveTag tag =new ActiveTag();
        tag.setTagType(Common.byteToInt(data[0]));
        tag.setTagId(Common.arrByte2String(data, 0, 4));
        tag.setBattery(Common.byteToInt(data[4]));
        if (bCMC3609 && Common.byteToInt(data[0]) == CMC3609) {
            queueActive.offer(tag);
        }
    }

    private void empty() {
        head_count = 0;
        data_count = 0;
    }

    public void setReceiveFindTag(boolean b) {
        bCMC3606 = b;
    }

    public void setReceiveSlimTag(boolean b) {
        bCMC3609 = b;
    }

    private void sendMessage(int type,String txt){
        if(handler != null){
            handler.obtainMessage(type,txt).sendToTarget();
        }
    }

    public void setHandler(Handler hand){
        handler = hand;
    }

    /*队列大小*/
    public int getSize(){
        // With more than 1000 waiting, for example 1001, the queue is emptied and 0 is returned,
        // so that backlog is lost.
        int count = queueActive.size();
        if(count > 1000){
            queueActive.clear();
            return 0;
        }
        return count;
    }
    /*取得标签*/
    public ActiveTag getItem(){
        ActiveTag item = null;
        try {
            // Returns null when the queue is empty.
            item = queueActive.poll();
        }catch (Exception e){
            item = null;
            queueActive.clear();
        }
        return item;

    }
    /*开启usb口的有源天线供电*/
    public void on(){
        writeCommand(CommandCode.CMD_ACTIVE_ON);
    }
    /*关闭usb口的有源天线供电*/
    public void off(){
        writeCommand(CommandCode.CMD_ACTIVE_OFF);
    }

    /**
     * Sequence byte for find commands; it is sent as (byte)findSerial and so wraps, for example
     * 256 goes out as 0x00.
     */
    int	findSerial = 0;
    /*定位标签命令
      tagid ： 瘦型ID或寻物ID
      blinktimes:  闪亮次数
    * */
    public void findTag(byte[] tagid,int blinktimes){
        // 11-byte payload: id in bytes 0–3, operation 0x12 at 4, serial at 5, zeros at 6–9, blink
        // count at 10; only those 11 of the 32 bytes are sent.
        byte[] db = new byte[32];
        Common.memcpy(db,tagid,0,0,4);
        db[4] = 0x12;
        db[5] = (byte)findSerial;
        db[6] = 0x00;
        db[7] = 0x00;
        db[8] = 0x00;
        db[9] = 0x00;
        db[10] = (byte)blinktimes;
        writeHfCommand(ACTIVE_CMD,db,11);
        findSerial++;
    }
    /*定位标签命令
      tagtype ： 瘦型标签固定 0x9A或 者寻物标签固定0x96
      lotno: 扎带批次
      blinktimes:  闪亮次数
    * */
    public void findTag(int tagtype,byte[] lotno,int blinktimes){
        // Same layout as the id form, except the id is the type plus three 0xFF bytes, bytes 6–7
        // are 0xFF, and the lot number fills bytes 8–9.
        byte[] db = new byte[32];
        db[0] = (byte)tagtype;
        db[1] = (byte)0xFF;
        db[2] = (byte)0xFF;
        db[3] = (byte)0xFF;
        db[4] = 0x12;
        db[5] = (byte)findSerial;
        db[6] = (byte)0xff;
        db[7] = (byte)0xff;
        Common.memcpy(db,lotno,8,0,2);
        db[10] = (byte)blinktimes;
        writeHfCommand(ACTIVE_CMD,db,11);
        findSerial++;
    }
    /*修改扎带批次命令
      tagid:  瘦型ID或者寻物ID
      newlotno:  新扎带批次，修改完成后第一个标签会出现确认声
    * */
    public void changeLotNO(byte[] tagid,byte[] newlotno){
        // 7-byte payload: id, operation 0x18, then the new lot number; no serial byte is used
        // here.
        byte[] db = new byte[32];
        Common.memcpy(db,tagid,0,0,4);
        db[4] = 0x18;
        Common.memcpy(db,newlotno,5,0,2);
        writeHfCommand(ACTIVE_CMD,db,7);
    }

    private void write(byte[] buff,int count){
        // Writes are skipped without notice when the device is missing or closed.
        if(device != null && device.isOpen()){
            device.write(buff,count);
        }
    }

    private void writeCommand(byte command){
        // Fixed 8-byte frame: head, command, 00 02, then four zero bytes, with no checksum.
        byte[] db = new byte[8];
        db[0] = HEAD_CODE;
        db[1] = command;
        db[2] = (byte)0x00;
        db[3] = (byte)0x02;
        db[4] = (byte)0x00;
        db[5] = (byte)0x00;
        db[6] = (byte)0x00;
        db[7] = (byte)0x00;
        write(db,db.length);
    }
    private void writeHfCommand(byte command,byte[] buff,int count){
        // Inner frame in the shape translateData parses: head, command, three zero sequence bytes,
        // length, payload, then the BCC of the payload. For findTag, count 11 gives 18 bytes with
        // the BCC at index 17.
        byte[] db = new byte[count + 7];
        db[0] = HEAD_CODE;
        db[1] = command;
        db[2] = (byte)0x00;
        db[3] = (byte)0x00;
        db[4] = (byte)0x00;
        db[5] = (byte)count;
        if(count>0) {
            Common.memcpy(db, buff, 6, 0, count);
        }
        db[6+count] = Common.bcc(buff,0,count);
        writeHfCommand(db,db.length,(byte)0x00);
    }
    private void writeHfCommand(byte[] buff,int count,byte sequence){

        // Outer frame: head, CMD_HF, sequence, length, a zero byte, the inner frame, then its BCC.
        // An 18-byte inner frame becomes 24 bytes with length byte 0x12.
        byte[] db = new byte[6+count];
        db[0] = HEAD_CODE;
        db[1] = CMD_HF;
        db[2] = sequence;
        db[3] = (byte)count;
        db[4] = (byte)0x00;
        Common.memcpy(db, buff, 5, 0, count);
        db[5+count] = Common.bcc(buff,0,count);
        write(db,db.length);
    }
}
