package plugins.lorawanutil;

// shows the message on the session's warning page; its close button returns to 'page'
class WarningException extends Exception {

    WarningException(String msg, String page, String session) {
        super(msg);
        LoRaWanUtil.uiSet("warning.msg", "text", msg, session);
        LoRaWanUtil.uiSet("warning.close", "param", page, session);
    }

}
