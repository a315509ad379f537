// Stand-in for a phone's accelerometer, which MicroEmulator has none of. MicroEmulator's
// Connector opens "sensor:" URLs through this class. It reads the three axes, in m/s^2 with x to
// the right and y up the screen, from the system property sensor.acceleration ("x,y,z") at each
// read, so a run or a test can tilt the phone; without it the phone lies level.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public final class Connection
	implements ClosedConnection, SensorConnection
{
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return this;
	}
	
	public Data[] getData(int bufferSize) throws IOException
	{
		String axes = System.getProperty("sensor.acceleration", "0,0,9.81");
		Data[] data = new Data[3];
		int start = 0;
		for (int axis = 0; axis < 3; axis++)
		{
			int end = axis < 2 ? axes.indexOf(',', start) : axes.length();
			if (end < 0)
			{
				throw new IOException("sensor.acceleration needs x,y,z: " + axes);
			}
			final double[] values = new double[bufferSize];
			double value = Double.parseDouble(axes.substring(start, end).trim());
			// Every buffered value is the same current reading, whereas a JSR-256 sensor buffers
			// bufferSize successive samples.
			for (int i = 0; i < bufferSize; i++)
			{
				values[i] = value;
			}
			data[axis] = new Data()
			{
				public double[] getDoubleValues()
				{
					return values;
				}
			};
			start = end + 1;
		}
		return data;
	}
	
	public void close() {}
}
