package drivers.dueluxlicensed;

import com.raldabex.DueluxTestHooks;

// Test-only (ioserver type "dueluxlicensed"): the duelux driver with its I/O reservation granted, to reach
// what lies behind the licence check in init. Nothing outside src/test overrides ioLimitsReservationRequest.
public class Driver extends drivers.duelux.Driver {

	@Override
	protected int ioLimitsReservationRequest(int n) {
		return n;
	}

	@Override
	protected void registerDueluxHook(String key, Object server, boolean register) {
		DueluxTestHooks.register(key, server, register);
	}

	@Override
	protected void registerDueluxFxpXtHook(String key, Object server) {
		DueluxTestHooks.registerFxpXt(key, server);
	}
}
