/*
 * Shows the splash from a classpath image and checks that the window is showing at exactly the
 * image's size. It then checks that disposeSplash leaves yo() returning null.
 */
package lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * El splash con la imagen que carga el lanzador (necesita pantalla: xvfb-run).
 */
public class VentanaSplashIT {

	@Test
	public void muestraLaImagenYDesapareceConDisposeSplash() throws Exception {
		// The resource name contains a space and is looked up exactly as written.
		URL url = getClass().getClassLoader().getResource("splash_serie 64.jpg");
		BufferedImage imagen = ImageIO.read(url);
		VentanaSplash.splash(url);
		assertTrue(VentanaSplash.yo().isShowing());
		assertEquals(new Dimension(imagen.getWidth(), imagen.getHeight()), VentanaSplash.yo().getSize());
		VentanaSplash.disposeSplash();
		assertNull(VentanaSplash.yo());
	}
}
