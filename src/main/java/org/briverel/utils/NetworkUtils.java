/*
 * Tests whether the IM gateway host answers within 3000 ms, after first resetting IMChat's connect
 * state to 0. Lookup or reach errors give false.
 */
package org.briverel.utils;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.briverel.imchat.IMChat;

public class NetworkUtils {

    private static final Logger log = Logger.getLogger(NetworkUtils.class);

    public static boolean pingNetWork(){
        IMChat.getInstance().setConnectState(0);
        log.info("正在检测网络...");
        boolean status;
        try { status = InetAddress.getByName(Constant.GATEWAY_HOST).isReachable(3000); }
        catch (Exception e) {log.warn("无法连接到互联网");status = false; }
        log.info("当前网络状态："+status);
        return status;
    }

}
