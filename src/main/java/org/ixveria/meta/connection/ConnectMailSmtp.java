/*
 * Sends plain-text email with optional file attachments over SMTP through JavaMail. connectChild
 * builds one mail Session from the "properties." arguments, and sendEmailPlainText calls connect
 * first and then sends through that session. Sender, receivers and footer come from the
 * configuration unless the caller passes non-empty values.
 */
package org.ixveria.meta.connection;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;

public class ConnectMailSmtp extends GeneralConnection 
{
	
	Session session=null;
	/**
	 * Created once in the constructor and only added to, so keys put on an earlier connect stay
	 * after disconnect.
	 */
	Properties props=null;

	public ConnectMailSmtp(AgentArg connection_arg, String connection_type, String connection_name) 
	{
		super(connection_arg, connection_type, connection_name);
		props=new Properties();
	}

	@Override
	public boolean connectChild() throws Exception
	{
		// An existing session is reused, so property changes made after the first connect have no
		// effect until disconnect.
		if (session!=null)
			return true;

        for (String argName:configArg.getArgNames())
        {
            if (argName.startsWith("properties.") && !configArg.isDefault(argName))
            {
                // The prefix is removed, e.g. "properties.mail.smtp.host" becomes the JavaMail key
                // "mail.smtp.host".
                props.put(argName.replace("properties.",""),configArg.getString(argName));
            }
        }

        session=Session.getInstance
                (
                        props,
                        new Authenticator()
                        {
                            protected PasswordAuthentication getPasswordAuthentication()
                            {
                                // The credentials are read from configArg each time the mail
                                // server asks for authentication, not when the session is built.
                                return new PasswordAuthentication(configArg.getString("user.name"), configArg.getString("user.password"));
                            }
                        }
                );
		return true;
	}

	@Override
	public boolean disconnectChild()
	{
		session=null;
		return true;
	}

	public void sendEmailPlainText(String sender_address, String receivers_list, String subject, String bodyContent, String footer_text, File[] attachments) throws Exception
	{
        // Subject and body are checked only after connecting, so a missing subject still leaves
        // the session open.
        connect();

        if (Helper.isNullOrEmptyStr(subject))
            throw new Exception("Email subject is missing");

        if (Helper.isNullOrEmptyStr(bodyContent))
            throw new Exception("Email body is missing");
		
		String senderAddress=configArg.getString("sender.address");
		String receivers=configArg.getString("receiver.addresses");
		String footer=configArg.getString("footer.text");

		// A non-empty argument overrides the configured value; empty or null arguments fall back
		// to configuration.
		if (!Helper.isNullOrEmptyStr(sender_address))
		    senderAddress=sender_address;

		if (!Helper.isNullOrEmptyStr(receivers_list))
            receivers=receivers_list;

        if (!Helper.isNullOrEmptyStr(footer_text))
            footer=footer_text;

        if (Helper.isNullOrEmptyStr(senderAddress))
            throw new Exception("Email sender address is missing");

        if (Helper.isNullOrEmptyStr(receivers))
            throw new Exception("Email receiver address(s) is missing");


        MimeMessage message = new MimeMessage(session);

		message.setFrom(new InternetAddress(senderAddress));

		for (String recepient:receivers.split(","))
        {
            if (!Helper.isNullOrEmptyStr(recepient))
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recepient.trim()));
        }

		message.setSubject( subject );

		BodyPart messageBodyPart = new MimeBodyPart();
		// The footer follows the body after a blank line, using CRLF line endings.
		messageBodyPart.setText( bodyContent+"\r\n\r\n"+footer );

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart( messageBodyPart );

        if (attachments!=null)
        {
            for (File attachment : attachments)
            {
                // Null entries and files that do not exist are skipped silently, and each
                // remaining file is attached under its own file name.
                if (attachment != null && attachment.exists())
                {
                    messageBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(attachment.getAbsolutePath());
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(attachment.getName());
                    multipart.addBodyPart(messageBodyPart);
                }
            }
        }

		message.setContent( multipart );
		Transport.send(message);
	}
}
