/*
 * Groups the one-byte command codes sent to the device, sorted by module; Active sends
 * CMD_ACTIVE_ON and CMD_ACTIVE_OFF in its fixed 8-byte frames. Codes are not unique across groups:
 * 0x30 and 0x31 switch finger, active and HF alike, 0x3A and 0x3B are both UHF lock and kill and
 * ID card on and off, and 0x43 is both update and update-next. A value therefore only has meaning
 * together with the module and frame it is sent in.
 */
package com.symenex;

public class CommandCode {

    //Common================
    public final static byte CMD_VERSION = 0x01;

    //UHF==================
    public final static byte CMD_UHF_ON = 0x10;
    public final static byte CMD_UHF_OFF = 0x11;
    public final static byte CMD_WRITE_MAC_REGISTER = 0x21;
    public final static byte CMD_READ_MAC_REGISTER = 0x22;
    public final static byte CMD_WRITE_OEM_REGISTER = 0x23;
    public final static byte CMD_READ_OEM_REGISTER = 0x24;
    public final static byte CMD_UHF_INVENTORY = 0x2A;
    public final static byte CMD_UHF_STOP = 0x2B;
    public final static byte CMD_UHF_POWER = 0x25;

    public final static byte CMD_UHF_READ = 0x26;
    public final static byte CMD_UHF_WRITE = 0x27;
    public final static byte CMD_UHF_INVENTORY_TID = 0x2E;
    public final static byte CMD_UHF_EXIT_TID = 0x2F;
    public final static byte CMD_UHF_LOCK = 0x3A;
    public final static byte CMD_UHF_KILL = 0x3B;

    //Barcode===============
    public final static byte CMD_BARCODE_ON = (byte) 0x80;
    /**
     * Codes from 0x80 up need the cast because Java's byte is signed; 0x81 is stored as -127.
     */
    public final static byte CMD_BARCODE_OFF = (byte) 0x81;
    public final static byte CMD_BARCODE_SCAN = (byte) 0x8A;

    //Finger==================
    public final static byte CMD_FINGER_ON = 0x30;
    public final static byte CMD_FINGER_OFF = 0x31;
    public final static byte CMD_FINGER = 0x32;

    //ID card==================
    public final static byte CMD_IDCARD_ON = 0x3A;
    public final static byte CMD_IDCARD_OFF = 0x3B;

    //DX active
    public static final byte CMD_ACTIVE_ON = 0x30;
    /**
     * Active.on and Active.off send these to switch the active antenna power on the USB port.
     */
    public static final byte CMD_ACTIVE_OFF = 0x31;

    //HF==================
    public final static byte CMD_HF_ON = 0x30;
    public final static byte CMD_HF_OFF = 0x31;
    /**
     * Same value as CMD_FINGER and as Active's CMD_HF, which Active uses as the outer frame
     * command.
     */
    public final static byte CMD_HF = 0x32;

    public final static byte CMD_UPDATE = 0x43;

    //HF子模块================
    public final static byte CMD_READ_SERIAL_NUMBER = 0x01;
    // 读块
    public final static byte CMD_READ_BLOCK = 0x02;
    // 写块
    public final static byte CMD_WRITE_BLOCK = 0x03;
    // 读取硬件版本
    public final static byte CMD_READ_HF_VERSION = 0x04;
    // 设置工作模式
    public final static byte CMD_SET_WORK_MODEL = 0x05;
    // 读扇区
    public final static byte CMD_READ_SECTOR = 0x06;
    // 写扇区
    public final static byte CMD_WRITE_SECTOR = 0x07;
    //设置声音
    public final static byte CMD_SET_BEEP_TIMES = 0x09;

    // 模块发送的状态
    public final static byte FG_RET = 0x07;


    //7816==================
    // 按键命令
    public final static byte CMD_KEY_DOWN = 0x40;
    public final static byte CMD_KEY_UP = 0x41;
    // 升级下一条命令
    public final static byte CMD_UPDATE_NEXT = 0x43;
    // 选择卡座
    public final static byte CMD_SELECT = 0x60;
    public final static byte CMD_SELECT_EXIT = 0x61;
}
