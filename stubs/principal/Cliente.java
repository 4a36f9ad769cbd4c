// Sustituto del programa cliente real (principal.Cliente), que no esta
// disponible: se empaqueta como programa/cliente.jar, dice en que carpeta se
// ejecuta y con que argumentos, y termina.
package principal;

import java.util.Arrays;

public class Cliente {

	public static void main(String[] args) {
		System.out.println("Cliente (sustituto) en " + System.getProperty("user.dir")
				+ " con argumentos " + Arrays.toString(args));
	}
}
