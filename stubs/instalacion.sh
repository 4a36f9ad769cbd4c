#!/bin/bash
# Prepara una carpeta de instalacion de prueba con sustitutos del cliente, de
# su JRE 8 y de SWT: target/lanzador.jar, version.properties, programa/cliente.jar
# (stubs/principal/Cliente.java), swt/swt64.jar vacio y jre8/Win/jre1.8.0_stub/bin/java.
# Uso (desde la raiz del proyecto, tras mvn package): stubs/instalacion.sh <carpeta>
set -e
destino="$1"
mkdir -p "$destino/programa" "$destino/swt" "$destino/jre8/Win/jre1.8.0_stub/bin"
cp target/lanzador.jar src/main/dist/version.properties "$destino/"
clases=$(mktemp -d)
javac --release 8 -d "$clases" stubs/principal/Cliente.java
jar cfe "$destino/programa/cliente.jar" principal.Cliente -C "$clases" .
rm -rf "$clases"
: > "$destino/swt/swt64.jar"
cp stubs/java "$destino/jre8/Win/jre1.8.0_stub/bin/java"
chmod +x "$destino/jre8/Win/jre1.8.0_stub/bin/java"
