// Stand-in for the JSR-256 sensor API: only the calls Input makes.
package javax.microedition.sensor;

public interface SensorInfo
{
	String getUrl();
}
