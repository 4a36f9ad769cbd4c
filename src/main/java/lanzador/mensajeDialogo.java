package lanzador;

import java.awt.Desktop;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Mensaje HTML para mostrar en un JOptionPane: respeta los saltos de linea
 * del texto y abre en el navegador los enlaces que se pulsan.
 */
public class mensajeDialogo extends JEditorPane {

	private static final long serialVersionUID = 1L;

	/**
	 * @param mensaje Texto HTML con saltos de linea "\n" y enlaces
	 */
	public mensajeDialogo(String mensaje) {
		// Only "\n" is turned into <br>; everything else goes in unescaped, so the text must
		// already be HTML.
		super("text/html", "<html>" + mensaje.replace("\n", "<br>") + "</html>");
		setEditable(false);
		addHyperlinkListener(e -> {
			// Hover events reach this listener too; only a click opens the link.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
