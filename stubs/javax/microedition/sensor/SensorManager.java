// Stand-in for the JSR-256 sensor API, which MicroEmulator lacks: only the calls Input makes.
// It offers one accelerometer, opened through Connector at "sensor:acceleration".
package javax.microedition.sensor;

public final class SensorManager
{
	public static SensorInfo[] findSensors(String quantity, String contextType)
	{
		// contextType is ignored here, whereas JSR-256 filters sensors by it.
		if (!"acceleration".equals(quantity))
		{
			return new SensorInfo[0];
		}
		return new SensorInfo[] { new SensorInfo()
		{
			public String getUrl()
			{
				return "sensor:acceleration";
			}
		} };
	}
}
