package de.galdeto.boxtogo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import box.BoxStandIn;
import de.galdeto.boxtogo.main.Main;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: the box stand-in from stubs/seed.txt, box 0 pointed at it, and Main under
 * Robolectric as the host, which runs the services and activities the app starts. Main's Refresh
 * is chosen once, as a person would first; the list is printed and target/main.png saved.
 * Not a test: mvn -B test -Dtest=Launcher (firmware: -Dfirmware=113.06.30).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		BoxStandIn box = TestBox.start(System.getProperty("firmware", "154.07.21"));
		System.out.println("Box stand-in on 127.0.0.1:" + box.getPort());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		shadowOf(main).clickMenuItem(1);
		TestBox.waitFor(() -> list.getAdapter().getCount() > 0 && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);

		System.out.println(main.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("- " + ((TextView) row.findViewById(R.id.title)).getText() + "\n  " + ((TextView) row.findViewById(R.id.summary)).getText().toString().replace("\n", "\n  "));
		}
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main.png");
		box.stop();
	}
}
