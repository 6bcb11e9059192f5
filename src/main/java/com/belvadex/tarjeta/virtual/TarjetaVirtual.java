/*
 * Installs one of two editions of a Windows desktop card application from a console menu, removing
 * the other edition first. main reads the base directory from args[0], and setGlobalProperties
 * must run first so the MSI file names exist. Each step is a cmd.exe command (msiexec, del or
 * copy) whose merged output is echoed line by line. Option 1 or 2 runs the same sequence with the
 * roles swapped: uninstall the other MSI, install the chosen MSI with a verbose log, then replace
 * the desktop shortcut. The shortcut step runs only if the install printed nothing and exited with
 * 0.
 */
package com.belvadex.tarjeta.virtual;

import com.belvadex.tarjeta.virtual.util.PropertiesReaderUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Scanner;

public class TarjetaVirtual {

    /**
     * Filled only by setGlobalProperties, so they stay null until main calls it.
     */
    private static String ENTORNO;
    private static String VERSION;
    private static String IDIOMA;

    /**
     * With "/c", cmd.exe runs the single command string that follows and then exits, so each
     * ProcessBuilder below passes the whole command line as one argument.
     */
    private static final String CMD_EXE = "cmd.exe";

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private static final String USER_HOME = System.getProperty("user.home");

    /**
     * The current user's desktop, where the edition's shortcut is deleted or copied to.
     */
    private static final String DESKTOP_HOME = USER_HOME + FILE_SEPARATOR + "Desktop" + FILE_SEPARATOR;

    /**
     * The Start Menu folder that the chosen edition's shortcut is copied from.
     */
    private static final String PROGRAMS_HOME = "C:" + FILE_SEPARATOR + "ProgramData" + FILE_SEPARATOR + "Microsoft" + FILE_SEPARATOR + "Windows" + FILE_SEPARATOR + "Start Menu" + FILE_SEPARATOR + "Programs" + FILE_SEPARATOR + "Belvadex" + FILE_SEPARATOR + "Belvadex" + FILE_SEPARATOR;

    private static final String LOG_FILENAME = "vsc-belvadex.log";

    /**
     * msiexec writes its verbose install log here (/L*V), in the user's home directory.
     */
    private static final String LOG_FILE_PATH = USER_HOME + FILE_SEPARATOR + LOG_FILENAME;

    /**
     * Relative to args[0], which getPath prefixes.
     */
    private static final String CIUDADANO_FILE_PATH = "vsc" + FILE_SEPARATOR + "ciudadano" + FILE_SEPARATOR;

    /**
     * Built by setGlobalProperties; for example, entorno "pre", version "1.0" and idioma "es" give
     * "vsc\ciudadano\TarjetaVirtualCiudadano-PRE-1.0-es.msi" on Windows.
     */
    private static String CIUDADANO_MSI_FILENAME;

    private static final String PROFESIONAL_FILE_PATH = "vsc" + FILE_SEPARATOR + "profesional" + FILE_SEPARATOR;

    private static String PROFESIONAL_MSI_FILENAME;

    /**
     * Passed to msiexec as the APPLICATIONFOLDER property, which sets where the Ciudadano edition
     * is installed.
     */
    private static final String CIUDADANO_APPLICATION_FOLDER = "C:" + FILE_SEPARATOR + "Program Files" + FILE_SEPARATOR + "belvadex" + FILE_SEPARATOR + "Tarjeta Virtual BakQ";

    private static final String PROFESIONAL_APPLICATION_FOLDER = "C:" + FILE_SEPARATOR + "Program Files" + FILE_SEPARATOR + "belvadex" + FILE_SEPARATOR + "Tarjeta Virtual Profesional";

    private static final String CIUDADANO_LINK = "Tarjeta Virtual BakQ.lnk";

    private static final String PROFESIONAL_LINK = "Tarjeta Virtual Profesionales.lnk";

    /**
     * args[0] must exist and end with a separator, because it is joined directly to relative
     * names. vsc.entorno must be present, or toUpperCase throws; a missing version or idioma
     * becomes "null" in the file name.
     */
    private static void setGlobalProperties(final String[] args) {
        // getInstance is called three times, but the properties file is read only on the first
        // call and cached after that.
        ENTORNO = PropertiesReaderUtils.getInstance(args[0]).getProperty("vsc.entorno").toUpperCase();
        VERSION = PropertiesReaderUtils.getInstance(args[0]).getProperty("vsc.version");
        IDIOMA = PropertiesReaderUtils.getInstance(args[0]).getProperty("vsc.idioma");
        CIUDADANO_MSI_FILENAME = CIUDADANO_FILE_PATH + "TarjetaVirtualCiudadano-" + ENTORNO + "-" + VERSION + "-" + IDIOMA + ".msi";
        PROFESIONAL_MSI_FILENAME = PROFESIONAL_FILE_PATH + "TarjetaVirtualProfesional-" + ENTORNO + "-" + VERSION + "-" + IDIOMA + ".msi";
    }

    public static void main(final String[] args) throws IOException, InterruptedException {

        String line;
        String path;

        // Establecemos las propiedades generales de la aplicacion
        setGlobalProperties(args);

        // Obtenemos la opcion seleccionada por el usuario
        final Scanner scanner = new Scanner(System.in);
        System.out.println("Seleccione la opcion de Tarjeta Virtual que desea instalar:");
        System.out.println();
        System.out.println("1. Tarjeta Virtual Ciudadano");
        System.out.println("2. Tarjeta Virtual Profesional");
        System.out.println();
        System.out.print("Opcion: ");
        // Only the exact strings "1" and "2" match, because digits have no case.
        final String opcion = scanner.nextLine();

        if ("1".equalsIgnoreCase(opcion)) {

            System.out.println();
            System.out.println("Eliminando Tarjeta Virtual...");
            System.out.println();

            // Desinstalamos la Tarjeta Virtual Profesional, si existe
            path = getPath(args[0], PROFESIONAL_MSI_FILENAME);
            System.out.println("Ruta: " + path);
            // args[0] + PROFESIONAL_MSI_FILENAME is the same string that getPath returned as path.
            ProcessBuilder builder = new ProcessBuilder(
                    CMD_EXE,"/c",
                    "msiexec /x " + "\"" + args[0] + PROFESIONAL_MSI_FILENAME + "\"" + " /quiet");
            // Merging stderr into stdout lets one reader drain both streams; an undrained pipe
            // could otherwise fill up and stall the child process.
            builder.redirectErrorStream(true);
            Process p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // readLine returns null only once the child closes its output, so this loop also waits
            // for the uninstall to finish.
            while (true) {
                line = r.readLine();
                if (line == null) { break; }
                printMessage(line);
            }

            System.out.println("Instalando Tarjeta Virtual Ciudadano...");

            boolean tarjetaVirtualInstalled = false;
            // Instalamos la Tarjeta Virtual Ciudadano
            path = getPath(args[0], CIUDADANO_MSI_FILENAME);
            System.out.println("Ruta: " + path);
            builder = new ProcessBuilder(
                    CMD_EXE, "/c",
                    "msiexec /i " + "\"" + path  + "\"" + " /quiet " + "/L*V " + "\"" + LOG_FILE_PATH + "\"" + " APPLICATIONFOLDER=" + "\"" + CIUDADANO_APPLICATION_FOLDER + "\"");
            builder.redirectErrorStream(true);
            p = builder.start();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Every line counts, including blank ones that printMessage does not show.
            int lineCount = 0;
            while (true) {
                line = r.readLine();
                if (line == null) { break; }
                lineCount++;
                printMessage(line);
            }
            // Success needs msiexec to print nothing and to exit with 0. Even one blank line marks
            // the install as failed.
            if (lineCount == 0 && p.waitFor() == 0) {
                // Si la Tarjeta Virtual NO devolvio ningun valor despues de su instalacion, esta bien instalada
                tarjetaVirtualInstalled = true;
            }

            if (tarjetaVirtualInstalled) {

                System.out.println("Creando acceso directo de Tarjeta Virtual Ciudadano...");

                // Eliminamos el shortcut de Tarjeta Virtual Profesional del escritorio, si existe
                builder = new ProcessBuilder(
                        CMD_EXE, "/c",
                        "del \"" + DESKTOP_HOME + PROFESIONAL_LINK + "\"");
                builder.redirectErrorStream(true);
                p = builder.start();
                r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while (true) {
                    line = r.readLine();
                    if (line == null) { break; }
                    printMessage(line);
                }

                // Creamos el shortcut de Tarjeta Virtual Ciudadano en el escritorio
                builder = new ProcessBuilder(
                        CMD_EXE, "/c",
                        "copy \"" + PROGRAMS_HOME + CIUDADANO_LINK + "\" \"" +  DESKTOP_HOME + CIUDADANO_LINK + "\"");
                builder.redirectErrorStream(true);
                p = builder.start();
                r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while (true) {
                    line = r.readLine();
                    if (line == null) { break; }
                    printMessage(line);
                }

                System.out.println("Proceso finalizado con EXITO!");
                System.out.println();
                System.out.println("Es necesario reiniciar el equipo para evitar posibles conflictos");

            } else {

                System.out.println("Ha ocurrido un error durante el proceso!");

            }

        } else if ("2".equalsIgnoreCase(opcion)) {

            System.out.println();
            System.out.println("Eliminado Tarjeta Virtual...");
            System.out.println();

            // Eliminamos la Tarjeta Virtual Ciudadana
            path = getPath(args[0], CIUDADANO_MSI_FILENAME);
            System.out.println("Ruta: " + path);
            ProcessBuilder builder = new ProcessBuilder(
                    CMD_EXE, "/c",
                    "msiexec /x " + "\"" + path + "\"" + " /quiet");
            builder.redirectErrorStream(true);
            Process p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                line = r.readLine();
                if (line == null) { break; }
                printMessage(line);
            }

            System.out.println("Instalando Tarjeta Virtual Profesional...");

            boolean tarjetaVirtualInstalled = false;
            // Instalamos la Tarjeta Virtual Profesional
            path = getPath(args[0], PROFESIONAL_MSI_FILENAME);
            System.out.println("Ruta: " + path);
            builder = new ProcessBuilder(
                    CMD_EXE, "/c",
                    "msiexec /i " + "\"" + path + "\"" + " /quiet " + "/L*V " + "\"" + LOG_FILE_PATH + "\"" + " APPLICATIONFOLDER=" + "\"" + PROFESIONAL_APPLICATION_FOLDER + "\"");
            builder.redirectErrorStream(true);
            p = builder.start();
            r = new BufferedReader(new InputStreamReader(p.getInputStream()));

            int lineCount = 0;
            while (true) {
                line = r.readLine();
                if (line == null) { break; }
                lineCount++;
                printMessage(line);
            }
            // Same rule as option 1: any output line, blank or not, or a non-zero exit counts as failure.
            if (lineCount == 0 && p.waitFor() == 0) {
                // Si la Tarjeta Virtual NO devolvio ningun valor despues de su instalacion, esta bien instalada
                tarjetaVirtualInstalled = true;
            }

            if (tarjetaVirtualInstalled) {

                System.out.println("Creando acceso directo de Tarjeta Virtual Profesional...");

                // Eliminamos el shortcut de Tarjeta Virtual Ciudadano del escritorio, si existe
                builder = new ProcessBuilder(
                        CMD_EXE, "/c",
                        "del \"" + DESKTOP_HOME + CIUDADANO_LINK + "\"");
                builder.redirectErrorStream(true);
                p = builder.start();
                r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while (true) {
                    line = r.readLine();
                    if (line == null) { break; }
                    printMessage(line);
                }

                // Creamos el shortcut de Tarjeta Virtual Profesional en el escritorio
                builder = new ProcessBuilder(
                        CMD_EXE,"/c",
                        "copy \"" + PROGRAMS_HOME + PROFESIONAL_LINK + "\" \"" +  DESKTOP_HOME + PROFESIONAL_LINK + "\"");
                builder.redirectErrorStream(true);
                p = builder.start();
                r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                while (true) {
                    line = r.readLine();
                    if (line == null) { break; }
                    printMessage(line);
                }

                System.out.println("Proceso finalizado con EXITO!");
                System.out.println();
                System.out.println("Es necesario reiniciar el equipo para evitar posibles conflictos");

            } else {

                System.out.println("Ha ocurrido un error durante el proceso!");

            }

        } else {
            // Si el usuario no selecciona ninguna opcion valida, salimos de la aplicacion
            scanner.close();
            System.out.print("Saliendo...");
            System.exit(0);
        }

    }

    /**
     * Plain concatenation with nothing inserted between the parts, so the base directory needs its
     * trailing separator: "D:\inst\" + "vsc\profesional\X.msi".
     */
    private static String getPath(final String path, final String msiName) {
        return path + msiName;
    }

    private static void printMessage(final String line) {
        // Only null and empty lines are dropped; lines of just spaces are still printed.
        if ((line != null) && !"".equals(line)) {
            System.out.println(line);
        }
    }

}
