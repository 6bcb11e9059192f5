/*
 * Runs the installer end to end through ProgramRun as a child java process, then checks its
 * console output and the desktop folder it leaves behind. Before each test, prepare builds fresh
 * folders: a working folder holding start-menu links, a home whose name contains a space, and a
 * base folder with the settings file and both package files. The switch tests put the other
 * variant's link on the desktop, type 1 or 2, and expect only the chosen link to remain. Failures
 * are triggered by a base without settings or by a missing package.
 */
package com.belvadex.tarjeta.virtual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TarjetaVirtualTest {

    private static final String CIUDADANO_MSI = "vsc/ciudadano/TarjetaVirtualCiudadano-PRE-2.1-eu.msi";
    private static final String PROFESIONAL_MSI = "vsc/profesional/TarjetaVirtualProfesional-PRE-2.1-eu.msi";
    private static final String CIUDADANO_LINK = "Tarjeta Virtual BakQ.lnk";
    private static final String PROFESIONAL_LINK = "Tarjeta Virtual Profesionales.lnk";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File work;
    private File home;
    private File desktop;
    private File startMenu;
    private String base;

    /** A base folder with the shipped settings and both packages, start-menu links under the working folder, a home with a space. */
    @Before
    public void prepare() throws Exception {
        work = temp.newFolder("work");
        home = temp.newFolder("user home");
        desktop = temp.newFolder("user home", "Desktop");
        final File baseFolder = temp.newFolder("base");
        // The trailing slash matters because tests build paths by plain concatenation, as in base
        // + CIUDADANO_MSI.
        base = baseFolder + "/";
        temp.newFolder("base", "resources");
        Files.copy(Paths.get("resources/tarjeta_virtual.properties"), new File(baseFolder, "resources/tarjeta_virtual.properties").toPath());
        write(new File(baseFolder, CIUDADANO_MSI), "msi");
        write(new File(baseFolder, PROFESIONAL_MSI), "msi");
        // The Windows-style path becomes nested folders inside the working folder, and the two
        // links get different contents so that copying the wrong one fails assertSwitches.
        startMenu = new File(work, "C:/ProgramData/Microsoft/Windows/Start Menu/Programs/Belvadex/Belvadex");
        write(new File(startMenu, CIUDADANO_LINK), "ciudadano link");
        write(new File(startMenu, PROFESIONAL_LINK), "profesional link");
    }

    @Test
    public void anyOtherAnswerExits() throws Exception {
        // The base here is the test's own working folder, which holds the
        // resources/tarjeta_virtual.properties that prepare copies from.
        final ProgramRun run = ProgramRun.start(work, home, new File("").getAbsolutePath() + "/", "3");
        assertEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("1. Tarjeta Virtual Ciudadano"));
        assertTrue(run.output, run.output.endsWith("Saliendo..."));
    }

    @Test
    public void missingSettingsFileFails() throws Exception {
        // The working folder has no resources subfolder, so no settings file exists under this
        // base.
        final ProgramRun run = ProgramRun.start(work, home, work + "/", "1");
        assertNotEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("Error al inicializar el fichero de propiedades"));
    }

    @Test
    public void optionOneSwitchesToCiudadano() throws Exception {
        assertSwitches("1", PROFESIONAL_LINK, CIUDADANO_LINK);
    }

    @Test
    public void optionTwoSwitchesToProfesional() throws Exception {
        assertSwitches("2", CIUDADANO_LINK, PROFESIONAL_LINK);
    }

    @Test
    public void failedInstallLeavesDesktopAlone() throws Exception {
        write(new File(desktop, PROFESIONAL_LINK), "profesional link");
        // Removing only the ciudadano package makes option 1 fail, and the desktop must still list
        // just the profesional link; the exit code is not checked here.
        Files.delete(Paths.get(base + CIUDADANO_MSI));
        final ProgramRun run = ProgramRun.start(work, home, base, "1");
        assertTrue(run.output, run.output.contains("Ha ocurrido un error durante el proceso!"));
        assertArrayEquals(new String[] {PROFESIONAL_LINK}, desktop.list());
    }

    /** With oldLink on the desktop, the answer leaves newLink there, copied from the start menu, and no oldLink. */
    private void assertSwitches(final String answer, final String oldLink, final String newLink) throws Exception {
        write(new File(desktop, oldLink), "old link");
        final ProgramRun run = ProgramRun.start(work, home, base, answer);
        assertTrue(run.output, run.output.contains("Proceso finalizado con EXITO!"));
        assertFalse(new File(desktop, oldLink).exists());
        // Comparing bytes rather than names shows the desktop file is a copy of the start-menu
        // link and not the "old link" content written above.
        assertArrayEquals(read(new File(startMenu, newLink)), read(new File(desktop, newLink)));
    }

    private static void write(final File file, final String content) throws Exception {
        // mkdirs creates any missing parent folders, such as the deep start-menu path, and
        // getBytes uses the platform's default charset.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    private static byte[] read(final File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
