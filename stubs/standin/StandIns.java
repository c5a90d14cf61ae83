// Starts the stand-ins for the hosts that can't be had here: the cameras of the table below, each
// on a loopback address of its own, and the info server on 127.0.0.1:7042.
package standin;

public class StandIns {
	/** id, key, name, host, UDP port, kind, command mode of keys 1-9. */
	static final Object[][] TABLE = {
		{new Long(0xB5114099L), "", "\u5927\u9580 Door", "127.0.0.2", new Integer(6001), new Integer(0xA8), new Integer(3)},
		{new Long(0xB5110090L), "", "Yard", "127.0.0.3", new Integer(6002), new Integer(0xCA), new Integer(1)},
		{new Long(0xB5AA0033L), "1234", "Shop", "127.0.0.4", new Integer(6003), new Integer(0xA8), new Integer(5)},
		{new Long(0xB5110882L), "", "Hall", "127.0.0.5", new Integer(6004), new Integer(0xCC), new Integer(9)},
		{new Long(0x12345678L), "", "Garage", "127.0.0.6", new Integer(6005), new Integer(0xA8), new Integer(4)},
	};

	public final Camera[] cameras = new Camera[TABLE.length];
	private InfoServer infoServer;

	public static StandIns start() throws Exception {
		StandIns standIns = new StandIns();
		for (int i = 0; i < TABLE.length; i++) {
			Object[] row = TABLE[i];
			standIns.cameras[i] = new Camera(((Long) row[0]).longValue(), (String) row[1], (String) row[2], (String) row[3],
					((Integer) row[4]).intValue(), ((Integer) row[5]).intValue(), ((Integer) row[6]).intValue());
			standIns.cameras[i].start();
		}
		standIns.infoServer = new InfoServer("127.0.0.1", standIns.cameras);
		standIns.infoServer.start();
		return standIns;
	}

	public Camera camera(long id) {
		for (int i = 0; i < cameras.length; i++) {
			if (cameras[i].id == id) {
				return cameras[i];
			}
		}
		return null;
	}

	public void stop() {
		for (int i = 0; i < cameras.length; i++) {
			cameras[i].close();
		}
		infoServer.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins running: cameras on 127.0.0.2-6, info server on 127.0.0.1:" + InfoServer.PORT);
		Thread.sleep(Long.MAX_VALUE);
	}
}
