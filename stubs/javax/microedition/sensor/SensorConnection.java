// Stand-in for the JSR-256 sensor API: only the calls Input makes.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection
	extends Connection
{
	/**
	 * One Data a channel (x, y, z), each holding the last bufferSize values.
	 */
	Data[] getData(int bufferSize) throws IOException;
}
