// Starts the app on the stand-in phone with the stand-in programmer and RMU1 in range, saves a picture of the
// screen and prints the texts it shows. Run: mvn -B test -Dtest=Start [-Drmu1.<Rmu1Settings field>=<value> ...]
package com.draverel.RMU1config;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		for (Field field : Rmu1Settings.class.getFields())
		{
			String value = System.getProperty("rmu1." + field.getName());
			if (value != null)
				field.set(unit, field.getType() == String.class ? value : field.getType() == boolean.class ? Boolean.valueOf(value)
						: field.getType() == int.class ? (Object) Integer.decode(value) : field.getType() == double.class ? (Object) Double.valueOf(value) : Float.valueOf(value));
		}
		Phone phone = new Phone(unit);
		NavMenu menu = phone.start();
		View screen = menu.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen (target/screen.png):");
		for (String text : phone.shownTexts())
			System.out.println("  " + text);
		phone.stop();
	}
}
