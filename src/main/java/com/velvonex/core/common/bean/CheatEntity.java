package com.velvonex.core.common.bean;

/**
 * The device's counters as the server keeps them (virtual_code, register_times, login_times).
 */
public class CheatEntity {

    public String virtualCode;

    public String registerTimes;

    public String loginTimes;
}
