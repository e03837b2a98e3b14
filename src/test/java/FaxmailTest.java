/*
 * Runs Faxmail's main end to end against real tables and a local SMTP server. Before each test
 * both tables are cleared. Each test then seeds opciones, fax rows and fax files, calls main, and
 * checks the received mail and each fax's estado. The tests expect pending faxes (P) to be mailed
 * newest first and set to E. A blank address or a missing file should leave P, and a failed send
 * should give I.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

// Runs Faxmail's main against the faxdb schema in MariaDB and GreenMail on 127.0.0.1:25.
public class FaxmailTest {

    /**
     * GreenMailRule starts a fresh SMTP server before each test and stops it after, so each test
     * starts with no received messages.
     */
    @Rule
    public GreenMailRule smtp = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

    Connection db;

    @Before
    public void vaciar() throws Exception {
        // Clearing both tables keeps rows from earlier tests out of what main reads.
        db = DriverManager.getConnection("jdbc:mariadb://localhost/faxdb", "faxuser", "DB_PASSWORD");
        db.createStatement().executeUpdate("DELETE FROM opciones");
        db.createStatement().executeUpdate("DELETE FROM fax");
        // Registers the account GreenMail accepts for SMTP login.
        smtp.setUser("voicemail-service@faxservice.example", "MAIL_PASSWORD");
    }

    /**
     * Binds each value as a string to parameters 1..n in order, so the number of values must match
     * the placeholders.
     */
    void fila(String sql, String... valores) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            ps.setString(i + 1, valores[i]);
        }
        ps.executeUpdate();
    }

    /**
     * Inserts a row in the table's column order and prepares its file. Any earlier file is deleted
     * first, so a null contenido leaves no file at all, which is how a fax without a file is set
     * up.
     */
    void fax(String archivo, String remitente, String fecha, String estado, String contenido) throws Exception {
        fila("INSERT INTO fax VALUES (?, ?, ?, ?)", archivo, remitente, fecha, estado);
        Path ruta = Path.of("/var/www/htdocs/cmds/fax/" + archivo);
        Files.createDirectories(ruta.getParent());
        Files.deleteIfExists(ruta);
        if (contenido != null) {
            Files.writeString(ruta, contenido);
        }
    }

    String estado(String archivo) throws Exception {
        PreparedStatement ps = db.prepareStatement("SELECT estado FROM fax WHERE archivo = ?");
        ps.setString(1, archivo);
        ResultSet rs = ps.executeQuery();
        // Assumes the row exists; with no row, getString throws.
        rs.next();
        return rs.getString(1);
    }

    /**
     * Checks the first recipient, the subject built from remitente, the greeting naming the
     * opciones contact, and that the second part holds exactly the file's text.
     */
    void comprobar(MimeMessage correo, String remitente, String adjunto) throws Exception {
        assertEquals("jefe@acme.example", ((InternetAddress) correo.getAllRecipients()[0]).getAddress());
        assertEquals("Nuevo FAX de " + remitente, correo.getSubject());
        MimeMultipart partes = (MimeMultipart) correo.getContent();
        String cuerpo = (String) partes.getBodyPart(0).getContent();
        assertTrue(cuerpo, cuerpo.contains("Apreciad@ José Pérez,") && cuerpo.contains("Acme Ingeniería S.A.S"));
        assertEquals(adjunto, new String(partes.getBodyPart(1).getInputStream().readAllBytes()));
    }

    @Test
    public void enviaCadaFaxPendienteDelMasNuevoAlMasViejo() throws Exception {
        fila("INSERT INTO opciones VALUES (?, ?)", "jefe@acme.example", "José Pérez");
        fax("viejo.tif", "5551234", "2026-12-15 10:00:00", "P", "FAX viejo");
        // The apostrophe checks that main handles a file name containing a quote.
        fax("nuevo'1.tif", "5559876", "2026-12-16 10:00:00", "P", "FAX nuevo");
        fax("enviado.tif", "5550000", "2026-12-17 10:00:00", "E", "FAX enviado");
        Faxmail.main(new String[0]);
        MimeMessage[] correos = smtp.getReceivedMessages();
        // The E row is skipped, leaving two mails ordered by newest fecha first.
        assertEquals(2, correos.length);
        comprobar(correos[0], "5559876", "FAX nuevo");
        comprobar(correos[1], "5551234", "FAX viejo");
        assertEquals("E", estado("nuevo'1.tif"));
        assertEquals("E", estado("viejo.tif"));
    }

    @Test
    public void correoEnBlancoOFaxSinArchivoQuedanPYFalloDeEnvioQuedaI() throws Exception {
        // An email of a single space counts as blank, so nothing is sent.
        fila("INSERT INTO opciones VALUES (?, ?)", " ", "José Pérez");
        fax("listo.tif", "5551234", "2026-12-15 10:00:00", "P", "FAX listo");
        Faxmail.main(new String[0]);
        assertEquals(0, smtp.getReceivedMessages().length);
        assertEquals("P", estado("listo.tif"));

        fila("UPDATE opciones SET email = ?", "jefe@acme.example");
        fax("perdido.tif", "5559876", "2026-12-16 10:00:00", "P", null);
        Faxmail.main(new String[0]);
        // Only listo.tif is sent; perdido.tif stays P because its file is missing.
        assertEquals(1, smtp.getReceivedMessages().length);
        assertEquals("P", estado("perdido.tif"));
        assertEquals("E", estado("listo.tif"));

        // With the server stopped, sending fails and the fax should be marked I.
        smtp.stop();
        fax("fallido.tif", "5550000", "2026-12-17 10:00:00", "P", "FAX fallido");
        Faxmail.main(new String[0]);
        assertEquals("I", estado("fallido.tif"));
    }
}
