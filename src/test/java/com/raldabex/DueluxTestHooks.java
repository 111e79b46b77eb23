package com.raldabex;

// Test-only: HTTPServer's duelux hooks for the test subclass drivers.dueluxlicensed.Driver,
// which driverBase's hook methods (by class name, drivers.duelux.Driver only) do not register
public class DueluxTestHooks {
    public static void register(String key, Object driver, boolean register) {
        if (register)
            HTTPServer.registerDueluxHook(key, driver);
        else
            HTTPServer.unregisterDueluxHook(key);
    }

    public static void registerFxpXt(String key, Object driver) {
        HTTPServer.registerDueluxFxpXtHook(key, driver);
    }
}
