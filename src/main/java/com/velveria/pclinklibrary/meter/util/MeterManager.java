/*
 * MeterManager works out which meter model is on a connection, builds the matching AbstractMeter
 * subclass, and sends one-off commands that need no meter object. Each detection entry point first
 * sets the driver's timing (50 ms per byte, 100 ms per command, 5000 ms receive timeout, 3
 * retries). It then gets a DeviceModelRecord, either a fixed one chosen by Bluetooth device name
 * or one read by command exchange. getConnectedMeter turns that record into a meter object. The
 * remaining helpers each build a command with MeterCmdService, send it and parse the reply. No
 * state is shared apart from the log tag.
 */
package com.velveria.pclinklibrary.meter.util;

import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter_V3;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralKNVWeightScaleMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD1035;
import com.velveria.pclinklibrary.meter.TD2560;
import com.velveria.pclinklibrary.meter.TD3128;
import com.velveria.pclinklibrary.meter.TD3140;
import com.velveria.pclinklibrary.meter.TD3223;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD3261;
import com.velveria.pclinklibrary.meter.TD4255;
import com.velveria.pclinklibrary.meter.TD4283;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;

/**
 * 量測儀表的管理員，進行儀表型號的偵測，取得連接後的儀表實物，以及處理一些不需要實際儀表實物才能進行的儀表命令（如血氧儀的開始量測命令）。
 */
public class MeterManager {

	/**
	 * Used only by the log call in getConnectedMeter's fallback, when a project code is not four
	 * characters.
	 */
	private static final String TAG = "MeterManager";

	/**
	 * 偵測連接 App 的儀表型號。儀表連接 App 之後，判斷儀表型號並傳回<code>AbstractMeter</code>型別的物件，
	 * 可以進一步將該物件轉型為其實際型號的對應類別以進行進一步的通訊。
	 *
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @return A <code>AbstractMeter</code>
	 * @throws ExceedRetryTimesException 若發生錯誤，則會應次數限制跑出例外狀況
	 * @throws NotSupportMeterException 如果不支援該儀表型號
	 */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection rs232Driver) {
		AbstractMeter meter = null;
		DeviceModelRecord record = null;
		
		try{
			
			// These values apply to the detection exchanges below; most meter constructors in
			// getConnectedMeter are given the same four numbers.
			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			// For either of these two device names, compared case-insensitively, no command is
			// sent. A fixed record with project code "2599" is used instead, which
			// getConnectedMeter maps to GeneralKNVWeightScaleMeter. The null check keeps an
			// unknown device name on the command path.
			if(rs232Driver.getConnectedDeviceName() != null && (rs232Driver.getConnectedDeviceName().equalsIgnoreCase("knv v125") || rs232Driver.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				record = detectKNVMeterType(rs232Driver);
			}else {
				record = detectMeterType(rs232Driver, false);
			}
			// A null record means detection found nothing, so the method returns null rather than
			// throwing.
			if(record != null) {
				meter = getConnectedMeter(record, rs232Driver);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
        } catch (MeterCmdWrongException e) {
        	throw new NotSupportMeterException();
        }catch (NotSupportMeterException e) {
        	throw new NotSupportMeterException();
        }
		return meter;
	}

	/**
	 * Same flow as detectConnectedMeter, except that detectMeterType skips the 0x22 wake-up
	 * attempts; the name-based path is unaffected.
	 */
	public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection rs232Driver) {
		AbstractMeter meter = null;
		DeviceModelRecord record = null;

		try{

			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			if(rs232Driver.getConnectedDeviceName() != null && (rs232Driver.getConnectedDeviceName().equalsIgnoreCase("knv v125") || rs232Driver.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				record = detectKNVMeterType(rs232Driver);
			}else {
				record = detectMeterType(rs232Driver, true);
			}
			if(record != null) {
				meter = getConnectedMeter(record, rs232Driver);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
        } catch (MeterCmdWrongException e) {
        	throw new NotSupportMeterException();
        }catch (NotSupportMeterException e) {
        	throw new NotSupportMeterException();
        }
		return meter;
	}

	/**
	 * Same flow as the one-argument version, but getDataCallback is forwarded to
	 * getConnectedMeter, where only the TD2599 case uses it.
	 */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection rs232Driver, getStorageDataRecordInterface getDataCallback) {
		AbstractMeter meter = null;
		DeviceModelRecord record = null;
		
		try{
			
			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			if(rs232Driver.getConnectedDeviceName() != null && (rs232Driver.getConnectedDeviceName().equalsIgnoreCase("knv v125") || rs232Driver.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				record = detectKNVMeterType(rs232Driver);
			}else {
				record = detectMeterType(rs232Driver, false);
			}
			if(record != null) {
				meter = getConnectedMeter(record, rs232Driver, getDataCallback);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
        } catch (MeterCmdWrongException e) {
        	throw new NotSupportMeterException();
        }catch (NotSupportMeterException e) {
        	throw new NotSupportMeterException();
        }
		return meter;
	}

	/**
	 * 判斷收到的命令<code>rx[]</code>是否為正在量測中的命令。不一定所有的儀表都有支援此命令！
	 * 
	 * @param rx int 儀表回傳的資料
	 * @return True 是正在量測中的命令
	 */
	public static boolean isMeasuring(int[] rx) {
		// Reads index 1 directly, so a non-null array needs at least two elements. For example,
		// {0x51, 0x4b, ...} gives true.
		return (rx != null && (rx[1] == 0x47 || rx[1] == 0x48 || rx[1] == 0x4b || rx[1] == 0x4c));
	}
	
	/**
	 * 判斷收到的命令<code>rx[]</code>是否為正在量測中的命令。不一定所有的儀表都有支援此命令！
	 * 
	 * @param rx byte 儀表回傳的資料
	 * @return True 是正在量測中的命令
	 */
	public static boolean isMeasuring(byte[] rx) {
		// All four constants are below 0x80, so the sign extension of a byte cannot change the
		// comparison result.
		return (rx != null && (rx[1] == 0x47 || rx[1] == 0x48 || rx[1] == 0x4b || rx[1] == 0x4c));
	}
	
	/**
	 * 接收儀表量測的狀態資料。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @return
	 */
	public static int[] getMeasurementCmd(AndroidBluetoothConnection rs232Driver) {
		// Nothing is sent here; the call only waits for 16 units of incoming data under the timing
		// set just before.
		try{
			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			return rs232Driver.receiveUtilLength(16);
		}catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
        }
	}
	
	/**
	 * 通知儀表開始量測。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param setting
	 * @param knv125UserId int
	 * @param knv125Key1 int
	 * @param knv125Key2 int
	 */
	public static void startMeasurement(AndroidBluetoothConnection rs232Driver, int setting, int knv125UserId, int knv125Key1, int knv125Key2) {
		try{
			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			// Only sends the 0x43 command built from the setting and the three values; no reply is
			// read.
			rs232Driver.send(MeterCmdService.createTx43Cmd(setting, knv125UserId, knv125Key1, knv125Key2));
		}catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
        }
	}
	
	/**
	 * 接收血氧量測的結果資料
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @return
	 */
	public static SpO2Record getMeasurementCmdForSpO2(AndroidBluetoothConnection rs232Driver) {
		// No timing is set here, so the exchange uses whatever values the driver currently holds.
		try{
			return MeterCmdService.parseRx49Cmd(rs232Driver.sendAndReceive(MeterCmdService.createTx49Cmd()));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * Does no I/O: it parses data the caller already received as a 0x61 reply.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(int[] rx) {
		try{
			return MeterCmdService.parseRx61Cmd(rx);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 取得血氧即時資料
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 */
	public static void getMeasurementCmd49ForSpO2(AndroidBluetoothConnection rs232Driver) {
		// Sends the 0x61 command and discards the reply; the reply data can be parsed with the
		// int[] overload of getMeasurementCmdForSpO2.
		try{
			rs232Driver.sendAndReceive(MeterCmdService.createTx61Cmd());
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 通知儀表關閉電源
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 */
	public static void turnOffMeter(AndroidBluetoothConnection rs232Driver) {
		// Fire-and-forget with argument 0; no reply is read and no exception is converted.
		rs232Driver.send(MeterCmdService.createTx50Cmd(0));
	}
	
	/**
	 * 設定儀表自動關機的時間長度。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param interval int 儀表自動關機的時間長度
	 * @return
	 */
	public static boolean setMeterInterval(AndroidBluetoothConnection rs232Driver, int interval) {
		try{
			// The 0x41 command with flag false carries the interval. Any failure, including a
			// parse error, surfaces as ExceedRetryTimesException.
			return MeterCmdService.parseRx41Cmds(rs232Driver.sendAndReceive(MeterCmdService.createTx41Cmd(interval, false)));
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 回復儀表預設值。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param defaultValue int
	 * @return
	 */
	public static boolean factoryReset(AndroidBluetoothConnection rs232Driver, int defaultValue) {
		try{
			// Uses the same 0x41 builder as setMeterInterval but with flag true, so the value is
			// sent as a reset request.
			return MeterCmdService.parseRx41Cmds(rs232Driver.sendAndReceive(MeterCmdService.createTx41Cmd(defaultValue, true)));
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 清除儀表中所有的量測資料。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param user PCLinkLibraryEnum.User
	 * @return
	 */
	public static boolean clearMeterData(AndroidBluetoothConnection rs232Driver, PCLinkLibraryEnum.User user) {
		try{
			// The user selects which data set the 0x52 command clears; any failure is reported as
			// ExceedRetryTimesException.
			return MeterCmdService.parseRx52Cmd(rs232Driver.sendAndReceive(MeterCmdService.createTx52Cmd(user)));
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 取得儀表中量測資料的筆數。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param user PCLinkLibraryEnum.User
	 * @return
	 */
	public static int getMeterCount(AndroidBluetoothConnection rs232Driver, PCLinkLibraryEnum.User user) {
		try{
			// parseRx2BCmd also takes the user, and the count comes from the parsed record's
			// storage number.
			return MeterCmdService.parseRx2BCmd(user, rs232Driver.sendAndReceive(MeterCmdService.createTx2BCmd(user))).getStorageNumber();
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 設定儀表顯示單位。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param unit int 單位代碼
	 * @return
	 */
	public static boolean setMeterUnit(AndroidBluetoothConnection rs232Driver, int unit) {
		try{
			// parseRx74Cmds's boolean is the result; send or parse failures surface as
			// ExceedRetryTimesException.
			return MeterCmdService.parseRx74Cmds(rs232Driver.sendAndReceive(MeterCmdService.createTx74Cmd(unit)));
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 設定體重計/體脂計的年齡或者活動量。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param mode int 為 1 時第二個參數送 0，否則送 1
	 * @return
	 */
	public static boolean sendCmd47(AndroidBluetoothConnection rs232Driver, int mode) {
		try{
			// For example, mode 2 builds createTx47Cmd(2, 1) and mode 1 builds createTx47Cmd(1,
			// 0).
			return MeterCmdService.parseRx47Cmds(rs232Driver.sendAndReceive(MeterCmdService.createTx47Cmd(mode, mode == 1 ? 0 : 1)));
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 身高設定。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @param value int
	 * @return
	 */
	public static boolean sendCmd3A(AndroidBluetoothConnection rs232Driver, int value) {
		try{
			// The reply to the 0x3A command decides the boolean result; failures are reported as
			// ExceedRetryTimesException.
			return MeterCmdService.parseRx3aCmd(rs232Driver.sendAndReceive(MeterCmdService.createTx3ACmd(value)));
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 取得儀表電池狀態。
	 * 
	 * @param rs232Driver 已經初始化好的 <code>AndroidBluetoothConnection</code> 物件
	 * @return 電池狀態值；回應無效時為 0
	 */
	public static int getBatteryStatus(AndroidBluetoothConnection rs232Driver) {
		try{
			int[] result = rs232Driver.sendAndReceive(MeterCmdService.createTx46Cmd());
			// Index 2 of an accepted reply is the status. Any exception while sending or parsing
			// surfaces as ExceedRetryTimesException rather than 0.
			return MeterCmdService.parseRx46Cmds(result) ? result[2] : 0;
		}catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * 判斷目前連線的儀表型號。
	 * 先以 0x24 命令取得專案代碼，若代碼為 "00" 則改以 0x22 命令取得。
	 * 
	 * @param serialPortDriver 已經初始化好的 <code>AbstractConnection</code> 物件
	 * @param skipWakeUpCmd 是否略過喚醒儀表的命令
	 * @return 儀表型號資料，取不到時為 null
	 */
	private static DeviceModelRecord detectMeterType(AbstractConnection serialPortDriver, boolean skipWakeUpCmd) {
		DeviceModelRecord record = null;
		int[] rx = null;
		int[] wrongRx = null;
		
		// The wake-up reply is only used to end the loop early. rx is overwritten by the 0x24
		// exchange, and an exception just stops the attempts so detection continues.
		if(!skipWakeUpCmd) {
			// 喚醒儀表，發生錯誤即停止嘗試
			for (int i = 0; i < 2; i++) {
				try {
					rx = serialPortDriver.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
					if (rx != null && rx.length == 8) {
						break;
					} 
				} catch (Exception e) {
					break;
				}
			};
		}
		
		try {
			// 先取得專案代碼
			for (int i = 0; i < 2; i++) {
				rx = serialPortDriver.sendAndReceive(MeterCmdService.createTx24Cmd());
				if (rx == null || rx[1] == 0x54) {
					continue;
				}
				record = MeterCmdService.parseRx24Cmd(rx);
				if (record == null || !record.getProjectCode().equals("00")) {
					return record;
				}
				// 專案代碼為 "00" 時改用 0x22 命令取得
				try {
					// record is cleared only after the 0x22 exchange succeeds. If sendAndReceive
					// throws MeterCmdWrongException, the "00" record survives and is returned
					// after the break. getConnectedMeter then rejects it, because "TD00" is not a
					// model and "00" is not four characters.
					wrongRx = serialPortDriver.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
					record = null;
					return MeterCmdService.parseRx22Cmd(wrongRx);
				} catch (MeterCmdWrongException e) {
				}
				break;
			};
		} catch (ExceedRetryTimesException e) {
			// A MeterCmdWrongException from the 0x24 exchange or parse keeps the last reply held
			// in rx for the hex report. If rx is null, nothing is thrown and record is returned.
			// Other exceptions become NotSupportMeterException.
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			wrongRx = rx;
		} catch (Exception e) {
			throw new NotSupportMeterException();
		}
		
		// Reached with a non-null wrongRx after a failed 0x22 parse or a wrong 0x24 reply. The
		// AndroidBluetoothConnection detect methods turn this into NotSupportMeterException.
		if(wrongRx !=null) {
			String rxString = MeterCmdService.convertToHexString(wrongRx);
			throw new MeterCmdWrongException("wrong cmd in detect meter: " + rxString);
		}
		
		return record;
	}
	
	private static DeviceModelRecord detectKNVMeterType(AndroidBluetoothConnection serialPortDriver) {
		ArrayList<Integer> meterVersion = new ArrayList<Integer>();
		// The two numbers are each printed as two uppercase hex digits, giving "25" + "99" =
		// "2599". The version list is empty and the user type is fixed; no data is exchanged with
		// the driver.
		String projectCode = String.format("%02X%02X", 0x25, 0x99);
		DeviceModelRecord record = new DeviceModelRecord(meterVersion, projectCode, "", PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);
		return record;
	}
	
	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, AndroidBluetoothConnection connection) {
		// Delegates with a null callback, which only the TD2599 case would read.
		return getConnectedMeter(record, connection, null);
	}
	
	/**
	 * 透過儀表代碼回傳其個別儀表的物件。
	 * 若儀表代碼不在已知型號中，會從代碼的第一碼判斷儀表類型，來決定要回傳各種儀表的個別物件。
	 * 
	 * @param record <code>DeviceModelRecord</code> 儀表型號資料
	 * @param serialPortDriver <code>AbstractConnection</code> 與儀表的連線
	 * @param getDataCallback <code>getStorageDataRecordInterface</code> 供 KNV 體重計使用，可為 null
	 * 
	 * @return 該儀表型號的物件
	 */
	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, AbstractConnection serialPortDriver, getStorageDataRecordInterface getDataCallback) {
		AbstractMeter meter = null;
		
		try {
			// valueOf throws IllegalArgumentException when "TD" plus the code is not a model
			// constant; the catch below then picks a class by the code's first digit. A model
			// constant not listed in this switch hits default and the method returns null.
			PCLinkLibraryEnum.MeterModel modelEnum = PCLinkLibraryEnum.MeterModel.valueOf("TD" + record.getProjectCode());
			PCLinkLibraryEnum.MeterUsers user = record.getUser();
			/* 依儀表型號建立對應的儀表物件 */
			switch (modelEnum) {
			case TD3223:
				meter = new TD3223(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD3250:
			case TD3252:
				meter = new GeneralBgmAndBpmMeter(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD3258:
				meter = new TD3258(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD3280:
			case TD3261:
				meter = new TD3261(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD3128:
			case TD3129:
			case TD3132:
				meter = new TD3128(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD3140:
				// This case exchanges a 0x29 command first: mask version 3 gives
				// GeneralBpmMeter_V3, and anything else gives TD3140.
				int[] bianRX = serialPortDriver.sendAndReceive(MeterCmdService.createTx29Cmd());
	    		meter = MeterCmdService.parseRx29Cmd(bianRX).getMaskVersion() == 3 ? new GeneralBpmMeter_V3(serialPortDriver, user, 50, 100, 5000, 3) : new TD3140(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD4143:
			case TD4140:
				// Same class as the TD4283 group, but with a 500 ms receive timeout instead of
				// 5000.
				meter = new TD4283(serialPortDriver, user, 50, 100, 500, 3);
				break;
			case TD4256:
			case TD4257:
			case TD4272:
			case TD4279:
				meter = new GeneralBgmMeter(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD4230:
			case TD4240:
			case TD4283:
			case TD4282:
			case TD4127:
				meter = new TD4283(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD4255:
				meter = new TD4255(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD8201:
			case TD8255:
				// This constructor takes no timing values, unlike every other case.
				meter = new TD8201(serialPortDriver, user);
				break;
			case TD1261:
				meter = new GeneralIRTMeter(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD1035:
				meter = new TD1035(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD8002:
				// Passes 15 as the last argument where the other cases pass 3.
				meter = new TD8002(serialPortDriver, user, 50, 100, 5000, 15);
				break;
			case TD2501:
			case TD2551:
			case TD2555:
				meter = new GeneralWeightScaleMeter(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD2560:
				meter = new TD2560(serialPortDriver, user, 50, 100, 5000, 3);
				break;
			case TD2599:
				// The only constructor that receives getDataCallback.
				meter = new GeneralKNVWeightScaleMeter(serialPortDriver, user, 50, 100, 5000, 3, getDataCallback) ;
				break;
			default:
				break;
			}
		} catch (IllegalArgumentException e) {
			// Codes that are empty, null or not four characters are rejected. Otherwise the first
			// digit picks a family, for example "4299" gives GeneralBgmMeter and "3599" gives
			// GeneralBpmMeter.
			String projectCode = record.getProjectCode();
			if(TextUtils.isEmpty(projectCode) || projectCode.length() != 4) {
	        	Log.e(TAG, "not support meter", e);
	        	throw new NotSupportMeterException();
	        }else {
	        	PCLinkLibraryEnum.MeterUsers user = record.getUser();
	        	// A non-digit first character makes Integer.valueOf throw NumberFormatException
	        	// out of this method. Digits 0, 5, 6, 7 and 9 match no case and leave meter null.
	        	int family = Integer.valueOf(projectCode.substring(0, 1));
	        	switch(family) {
	        	case 4:
					meter = new GeneralBgmMeter(serialPortDriver, user, 50, 100, 5000, 3);
					break;
	        	case 8:
					meter = new TD8201(serialPortDriver, user);
					break;
				case 3:
					// Within family 3, a "32" prefix selects the combined class; for example
					// "3299" gives GeneralBgmAndBpmMeter.
					if(projectCode.startsWith("32")) {
						meter = new GeneralBgmAndBpmMeter(serialPortDriver, user, 50, 100, 5000, 3);
					}else {
						meter = new GeneralBpmMeter(serialPortDriver, user, 50, 100, 5000, 3);
					}
					break;
				case 2:
					meter = new GeneralWeightScaleMeter(serialPortDriver, user, 50, 100, 5000, 3);
					break;
				case 1:
					meter = new GeneralIRTMeter(serialPortDriver, user, 50, 100, 5000, 3);
					break;
	        	}
	        }
		}
		return meter;
	}

	/**
	 * Works with any AbstractConnection. It always skips the wake-up, has no device-name check and
	 * no callback. The listed exceptions are rethrown as new instances of the same type, and any
	 * other exception becomes NotSupportMeterException.
	 */
	public static AbstractMeter detectConnectedMeter(AbstractConnection rs232Driver) {
		AbstractMeter meter = null;
		DeviceModelRecord record = null;
		
		try{
			rs232Driver.setTxOneByteDelayInMillis(50);
			rs232Driver.setTxCommandDelayInMillis(100);
			rs232Driver.setRxTimeoutInMillis(5000);
			rs232Driver.setRetryTimes(3);
			record = detectMeterType(rs232Driver, true);
			if(record != null) {
				meter = getConnectedMeter(record, rs232Driver, null);
			}
		} catch (NotConnectSerialPortException e) {
			throw new NotConnectSerialPortException();
		} catch (InterruptSerialPortThreadException e) {
			throw new InterruptSerialPortThreadException();
		}catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (Exception e) {
			throw new NotSupportMeterException();
		}
		return meter;
	}
}
