package lanzador;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Ventana de tipo Splash para una aplicación, que desaparece cuando se le hace
 * clic con el ratón.
 */
public class VentanaSplash extends Window {

	private static final long serialVersionUID = 1L;

	/**
	 * Referencia estática a la única instancia existente de la ventana splash.
	 */
	private static VentanaSplash instancia;

	/**
	 * Imagen a mostrar en esta ventana.
	 */
	private Image imagen;

	/**
	 * Indica si la ventana ha sido dibujada alguna vez.
	 */
	private boolean dibujado = false;

	/**
	 * Constructor del splash. Muestra la ventana centrada con una imagen. La
	 * ventana desaparece al hacerle clic.
	 * 
	 * @param padre Ventana padre.
	 * @param imagen Imagen a mostrar.
	 */
	private VentanaSplash(Frame padre, Image imagen) {
		super(padre);

		this.imagen = imagen;

		// Este media tracker se utilizará para comprobar la correcta carga
		// de la imagen.
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(imagen, 0);

		try {
			// Waiting for the image to load makes getWidth and getHeight below return real sizes
			// rather than -1.
			mt.waitForID(0);
		} catch (InterruptedException e) {
			// Interrupción fatal da igual
		}

		// If the image fails to load, the window shrinks to 0x0, and dibujado is set with
		// notifyAll so a waiting splash() call returns instead of blocking forever.
		if (mt.isErrorID(0)) {
			// Algo ha fallado para que no se cargue la imagen de forma
			// correcta.
			setSize(0, 0); // Este caso es un error, minimizamos el tamaño.
			System.err.println("Atenci\ufffdn: la ventana splash no puede cargar la imagen.");
			synchronized (this) {
				dibujado = true;
				notifyAll();
			}
			return;
		}

		int imgAncho = imagen.getWidth(this);
		int imgAlto = imagen.getHeight(this);

		setSize(imgAncho, imgAlto);

		Dimension dimensionesPantalla = Toolkit.getDefaultToolkit().getScreenSize();

		// Se sitúa la ventana centrada en la pantalla primaria.
		setLocation((dimensionesPantalla.width - imgAncho) / 2, (dimensionesPantalla.height - imgAlto) / 2);

		MouseAdapter cerrarSiClick = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A click also releases any thread still waiting for the first paint.
				synchronized (VentanaSplash.this) {
					dibujado = true;
					VentanaSplash.this.notifyAll();
				}
				VentanaSplash.this.dispose();
			}
		};

		addMouseListener(cerrarSiClick);
	}

	// --------
	// Uso
	// --------

	/**
	 * Dibuja directamente la imagen sin borrar antes el fondo.
	 * 
	 * @param g Contexto gráfico.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(imagen, 0, 0, this);
		if (!dibujado) {
			dibujado = true;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	// --------
	// Ventana-bloqueo
	// --------

	/**
	 * Muestra una ventana splash desde una imagen.
	 * 
	 * @param imagen Imagen a mostrar.
	 */
	public static void splash(Image imagen) {
		// Only one splash can exist at a time. A call made while one is showing, or with a null
		// image, is ignored.
		if (instancia == null && imagen != null) {
			Frame ventana = new Frame();
			ventana.setBackground(new Color(80, 94, 130));

			instancia = new VentanaSplash(ventana, imagen);
			instancia.setVisible(true);

			// The caller waits for the first paint only when it is off the event dispatch thread
			// and the machine has a single processor. Waiting on the dispatch thread itself would
			// never end, because paint runs there.
			if (!EventQueue.isDispatchThread() && Runtime.getRuntime().availableProcessors() == 1) {
				// Espera a ser dibujado
				synchronized (instancia) {
					while (!instancia.dibujado) {
						try {
							instancia.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

	}

	/**
	 * Muestra una ventana splash desde una url.
	 * 
	 * @param urlImagen URL de la imagen a mostrar.
	 */
	public static void splash(URL urlImagen) {
		if (urlImagen != null)
			splash(Toolkit.getDefaultToolkit().createImage(urlImagen));
	}

	/**
	 * Desaparece la ventana splash mostrada como instancia.
	 */
	public static void disposeSplash() {
		if (instancia != null) {
			// Disposing the owner Frame also disposes the splash window it owns. Clearing
			// instancia allows a later splash() call to show a new one.
			instancia.getOwner().dispose();
			instancia = null;
		}
	}

	// --------
	// Obtener
	// --------

	/**
	 * @return Referencia a la ventana splash actual (instancia única).
	 */
	public static VentanaSplash yo() {
		return instancia;
	}
}
