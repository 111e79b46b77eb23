package drivers.lorawantest;

// Test only (I/O server type "lorawantest"): the lorawan driver with the I/O licence granting what is asked
public class Driver extends drivers.lorawan.Driver {

	@Override
	protected int ioLimitsReservationRequest(int n) {
		return n;
	}

}
