package device.model;

/**
 * These constants carry no codes, so only their names and ordinals tell them apart.
 */
public enum  MeterQuery {
    WakeUpMeter,
    ProjectCode,//项目码
    GetsSystemClockYear,//获取系统时钟年
    GetsSystemClockMonthAndDay,//获取系统时钟月、日
    GetsSystemClockHourAndMinute//获取系统时钟小时、分
}
