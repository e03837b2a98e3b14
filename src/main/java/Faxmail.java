/*
 * Runs one pass that e-mails pending faxes. The constructor opens a database connection, sets up
 * an authenticated SMTP session and reads the recipient from the first opciones row. It then walks
 * the fax rows in state 'P', newest first. For each row whose file exists, it sends an HTML note
 * with the fax file attached and writes the outcome back to that row's estado. The inner
 * authenticator supplies the fixed SMTP credentials when the session asks for them, and main only
 * constructs the object, so all work happens during construction.
 */
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Faxmail {

    /**
     * Opened in the constructor and shared by the reads of opciones and fax and by the per-row
     * status updates.
     */
    SqlCon connector = null;

    // Sends each pending fax by e-mail to the configured recipient and records the result
    public Faxmail(String[] datos) throws MessagingException {

        StringBuilder mensaje;
        try {

            connector = new SqlCon("localhost", "faxuser", "DB_PASSWORD", "faxdb");
            // Pauses five seconds before any mail setup or query runs.
            Thread.sleep(5000);
            // These SMTP settings go into the JVM-wide system properties object, so they affect
            // the whole process, not only this session.
            Properties props = System.getProperties();
            Authenticator auth = new PopupAuthenticator("voicemail-service@faxservice.example", "MAIL_PASSWORD");
            props.put("mail.smtp.host", "mail.faxservice.example");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", "25");
            // Because mail.smtp.auth is true, sending asks this authenticator for credentials.
            Session session = Session.getInstance(props, auth);

            ResultSet encargado = connector.execQuery("SELECT email, nombre FROM opciones");
            // Only the first opciones row is used; with no row, or a blank e-mail after trimming,
            // nothing is sent and no fax row changes.
            if (encargado.first()) {
                if (encargado.getString("email").trim().equals("")) {
                    return;
                }
                ResultSet fax = connector.execQuery("SELECT * from fax WHERE estado = 'P' order by fecha DESC");

                if (fax.first()) {
                    do {

                        mensaje = new StringBuilder();
                        mensaje.append("<html><body><div style=\"font-family:Verdana, Arial, Helvetica, sans-serif; font-size:13px; text-align:justify\">");
                        mensaje.append("Apreciad@ ").append(encargado.getString("nombre")).append(",<br><br>");
                        mensaje.append("Nuevo FAX de ").append(fax.getString("remitente"));
                        mensaje.append(" con fecha de recibido ").append(fax.getString("fecha"));
                        mensaje.append("<br><br>Adjunto encontraras el FAX.<br><br><br>");
                        mensaje.append("Este es un servicio de <b>Acme Ingeniería S.A.S</b><br>");
                        mensaje.append("<a href=\"http://www.acme.example\">http://www.acme.example</a></div></body></html>");

                        MimeBodyPart bodyPart = new MimeBodyPart();
                        bodyPart.setContent(mensaje.toString(), "text/html; charset=UTF-8");

                        MimeBodyPart attachmentPart = new MimeBodyPart();

                        // A fax whose file is not in this directory yet is not sent: its row stays
                        // 'P' and is tried again on the next run.
                        if (new File("/var/www/htdocs/cmds/fax/" + fax.getString("archivo")).exists()) {
                            attachmentPart.attachFile("/var/www/htdocs/cmds/fax/" + fax.getString("archivo"));
                        } else {
                            // In a do-while, continue jumps to fax.next(), so the loop moves on to
                            // the next row without touching this one.
                            continue;
                        }

                        MimeMessage message = new MimeMessage(session);

                        message.setFrom(new InternetAddress("voicemail-service@faxservice.example",
                                "Acme IPBX Services"));
                        message.setSubject("Nuevo FAX de " + fax.getString("remitente"));
                        message.setSentDate(new Date());
                        message.addRecipient(Message.RecipientType.TO,
                                new InternetAddress(encargado.getString("email"),
                                        encargado.getString("nombre")));

                        // The HTML body is added first and the attachment second, so mail clients
                        // show the note as the message text.
                        Multipart mp = new MimeMultipart();

                        mp.addBodyPart(bodyPart);
                        mp.addBodyPart(attachmentPart);

                        message.setContent(mp);
                        // Stays 'I' unless send returns normally; a failed row is then no longer
                        // 'P', so a later run does not retry it.
                        char resEnvio = 'I';
                        try {
                            Transport.send(message);
                            resEnvio = 'E';

                        } catch (Exception e) {
                            System.err.println("Error en " + fax.getString("archivo") + "\n" + e.getMessage());
                        } finally {
                            String archivo = fax.getString("archivo");
                            // Quotes are doubled so the file name cannot break out of the SQL literal
                            this.connector.execConsulta("UPDATE fax SET estado='" + resEnvio + "' WHERE archivo = '"
                                    + (archivo == null ? null : archivo.replace("'", "''")) + "'");
                        }

                    } while (fax.next());
                }
            }


        } catch (InterruptedException ex) {
            // Any of these exceptions ends the whole pass, and rows not yet reached keep state 'P'
            // for the next run.
            Logger.getLogger(Faxmail.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SQLException ex) {
            Logger.getLogger(Faxmail.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Faxmail.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Arguments are passed through; one call handles every pending fax and then returns.
     */
    public static void main(String[] args) {
        try {
            new Faxmail(args);



        } catch (MessagingException ex) {
            Logger.getLogger(Faxmail.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the same username and password given at construction each time the mail session asks
     * for them.
     */
    class PopupAuthenticator extends Authenticator {

        String username;
        String password;

        public PopupAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }
}
