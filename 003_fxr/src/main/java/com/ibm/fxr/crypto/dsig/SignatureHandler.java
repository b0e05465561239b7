/*
 * Signs XML messages with an enveloped RSA-SHA256 signature and checks such signatures, giving a
 * Boolean result plus an error string. Both public methods first run checkStartup, which sets up
 * the shared namespace-aware DocumentBuilderFactory and initializes KeyStoreHelper. KeyStoreHelper
 * supplies the XMLSignatureFactory, private key, key info and key selector. Signing appends a
 * Sgntr element under the root's first child element and puts the signature inside it, and
 * validation walks back down that same path to find it. Results go out through single-slot arrays,
 * and failures are logged through a logger set up from system properties when the class loads.
 */
package com.ibm.fxr.crypto.dsig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class SignatureHandler
{

	private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft "
			+ "Copyright Examplesoft 2017, 2018. "
			+ "All Rights Reserved. "
			+ "US Government Users Restricted Rights- "
			+ "Use, duplication or disclosure restricted "
			+ "by GSA ADP Schedule Contract with Examplesoft.";

	private static final String FXR_LOGFILE_PROPERTY = "com.ibm.fxr.logFile";
	private static final String FXR_LOGLEVEL_PROPERTY = "com.ibm.fxr.logLevel";
	
	private static Logger logger = setupLogger();
	
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	/**
	 * Becomes true only when KeyStoreHelper.initialize() returns true; until then every call
	 * repeats the startup steps.
	 */
	private static Boolean initialized = false;
	
	private static final String FXR_admi002_690_Reject = "FXR_admi002_690_Reject";

	private static void checkStartup() throws Exception
	{
		if(initialized) return;
		// Namespace awareness is required for XML signature processing
		dbf.setNamespaceAware(true);
		// Do not resolve external entities or DTDs from input documents
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		initialized = KeyStoreHelper.initialize();
	}
	
	/**
	 * signedXML[0] receives the signed bytes and errors[0] the message, so both arrays need at
	 * least one slot. Only the slot matching the outcome is written, and any failure returns FALSE
	 * instead of throwing.
	 */
	public static Boolean addSignatureBlob(byte[] rawXML, byte[][] signedXML, String[] errors)
	{
		Boolean result = Boolean.TRUE;
		try
		{
			checkStartup();				

			// parse the input document
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(rawXML));
			Element sgntr = doc.createElementNS("urn:iso:std:iso:20022:tech:xsd:head.001.001.01","head:Sgntr");
			sgntr.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:head", "urn:iso:std:iso:20022:tech:xsd:head.001.001.01");
			
			
			// Sgntr becomes the last child of the root's first child element, which is where
			// validateSignatureBlob looks for it. If the root has no child element, childElement
			// returns null, and the resulting NullPointerException is reported as a technical
			// problem.
			childElement(doc.getDocumentElement(), true).appendChild(sgntr);
			
			// Create a DOMSignContext and specify the 
			// RSA PrivateKey and location of the resulting XMLSignature's parent element.
			DOMSignContext dsc = new DOMSignContext(KeyStoreHelper.getPrivateKey(), sgntr);

			// Create the XMLSignature, but don't sign it yet.
			XMLSignature signature = KeyStoreHelper.getFactory().newXMLSignature(createSignedInfo(), KeyStoreHelper.getPrivKeyInfos());

			// Marshal, generate, then sign the XMLSignature with the specified context.
			signature.sign(dsc);
			
			// Output the resulting document with no indentation
	        Transformer transformer = TransformerFactory.newInstance().newTransformer(); 
	        // The identity transformer serializes the DOM as it stands, so it must run after
	        // sign(), which inserts the Signature element into sgntr.
	        Source input = new DOMSource(doc);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        Result output = new StreamResult(bos);
	        transformer.transform(input, output);
	        signedXML[0] = bos.toByteArray();
			
		}
		catch (SAXParseException pe)
		{
			// Parse errors get their own message with the parser's line and column.
			// logger.throwing logs at FINER, so the stack trace appears only when the level is
			// FINER or finer.
			String msg = pe.getClass().getName() + ": " + pe.getMessage();
			logger.severe("exception while parsing input document: " + msg + " Line " + pe.getLineNumber()
					+ " - Column " + pe.getColumnNumber());
			errors[0] = "Input document parsing problem: " + msg;
			logger.throwing(SignatureHandler.class.getSimpleName(),"addSignatureBlob",pe);
			result = Boolean.FALSE;
		}
		catch (Throwable e)
		{
			String msg = e.getClass().getName() + ": " + e.getMessage();
			logger.severe("exception while adding BLOB message signature: " + msg);
			errors[0] = "Technical Problem: " + msg;
			logger.throwing(SignatureHandler.class.getSimpleName(),"addSignatureBlob",e);
			result = Boolean.FALSE;
		}
		return result;
	}
	
	public static Boolean validateSignatureBlob(byte[] signedXML, String[] errors)
	{
		Boolean result = Boolean.TRUE;
		try
		{
			checkStartup();		
			
			// parse the input document
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signedXML));
			// This inner catch turns every failure in finding, unmarshalling or checking the
			// signature into the reject message. Parse and startup errors fall to the outer catch
			// and are reported as technical problems.
			try
			{
				// The walk goes root, then its first child element, then that element's last child
				// element, then that one's first child element. This mirrors signing: Sgntr is
				// added last under the root's first child, and the Signature is its first child.
				// If a step finds no element, DOMValidateContext throws NullPointerException,
				// which is reported as a missing signature.
				DOMValidateContext valContext = new DOMValidateContext(KeyStoreHelper.getSelector(),
						childElement(childElement(childElement(doc.getDocumentElement(), true), false), true));
				XMLSignature signature = KeyStoreHelper.getFactory().unmarshalXMLSignature(valContext);
				boolean coreValidity = signature.validate(valContext);
				if (!coreValidity)
				{
					// The signature value and each reference are validated separately for the
					// report. For example, a single-reference signature whose digest no longer
					// matches can yield "signature value status: true" and "ref[0] status: false".
					StringBuilder sb = new StringBuilder("Signature failed core validation\n");
					boolean sv = signature.getSignatureValue().validate(valContext);
					sb.append("signature value status: " + sv + "\n");
					int j = 0;
					for (Iterator<?> i = signature.getSignedInfo().getReferences().iterator(); i.hasNext();)
					{
						boolean refValid = ((Reference) i.next()).validate(valContext);
						sb.append("ref[" + j++ + "] status: " + refValid + (i.hasNext() ? "\n" : ""));
					}
					// Thrown so the inner catch reports this diagnostic text together with the
					// reject code.
					throw new Exception(sb.toString());
				}
			}
			catch (Exception e)
			{
				String msg = e.getClass().getName() + ": " + e.getMessage();
				logger.severe("exception - " + FXR_admi002_690_Reject + ": " + msg);
				errors[0] = "Missing or Wrong Signature - "+ FXR_admi002_690_Reject + ": " + e.getMessage();
				logger.throwing(SignatureHandler.class.getSimpleName(),"validateBlob",e);
				result = Boolean.FALSE;
			}
		}
		catch (Throwable e)
		{
			String msg = e.getClass().getName() + ": " + e.getMessage();
			logger.severe("exception while validating BLOB message: " + msg);
			errors[0] = "Technical Problem: " + msg;
			logger.throwing(SignatureHandler.class.getSimpleName(),"validateBlob",e);
			result = Boolean.FALSE;
		}
		return result;
	}
	
	// The first or the last child element of a node, passing over text such as indentation
	private static Node childElement(Node node, boolean first)
	{
		// Returns null when the node has no element children, for example when it holds only
		// whitespace text.
		Node child = first ? node.getFirstChild() : node.getLastChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
			child = first ? child.getNextSibling() : child.getPreviousSibling();
		return child;
	}

	// Create a SignedInfo using the XMLSignatureFactory
	private static SignedInfo createSignedInfo() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		List<Transform> transforms = new ArrayList<Transform>();
		Reference ref;
		SignedInfo si;
		// The enveloped-signature transform leaves the Signature element out of the digested
		// content, so inserting it does not change the digest. C14N 1.1 then canonicalizes what
		// remains.
		transforms.add(KeyStoreHelper.getFactory().newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null));
		transforms.add(KeyStoreHelper.getFactory().newTransform("http://www.w3.org/2006/12/xml-c14n11", (TransformParameterSpec) null));
		// An empty URI refers to the whole containing document, which is digested with SHA-256.
		ref = KeyStoreHelper.getFactory().newReference("", KeyStoreHelper.getFactory().newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), transforms,
				(String) null, (String) null);
		// SignedInfo is canonicalized with inclusive C14N 1.0 and signed with RSA-SHA256, so the
		// private key must be an RSA key.
		si = KeyStoreHelper.getFactory().newSignedInfo(KeyStoreHelper.getFactory().newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				KeyStoreHelper.getFactory().newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		return si;
	}

	private static Logger setupLogger()
	{
		Level l;
		try
		{
			// Accepts any name or number Level.parse understands, such as FINE or 500. An invalid
			// value prints its stack trace and falls back to INFO.
			l = Level.parse(System.getProperty(SignatureHandler.FXR_LOGLEVEL_PROPERTY, "INFO"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			l = Level.INFO;
		}
		String logFile = System.getProperty(SignatureHandler.FXR_LOGFILE_PROPERTY);
		Handler h = new ConsoleHandler();
		if (null != logFile)
		{
			try
			{
				// Rotates over 5 files of up to 1024*1024*1024 = 1,073,741,824 bytes each,
				// appending to existing ones. If the file cannot be opened, the ConsoleHandler
				// created above is kept.
				h = new FileHandler(logFile, 1024 * 1024 * 1024, 5, true);
			}
			catch (SecurityException | IOException e)
			{
				e.printStackTrace();
			}
		}
		h.setFormatter(new SimpleFormatter());
		h.setLevel(l);
		// The handler and the logger get the same level, so messages below it are dropped at the
		// logger. This runs once, while the static logger field is being initialized.
		logger = Logger.getLogger("com.ibm.fxr.crypto.dsig");
		logger.addHandler(h);
		logger.setLevel(l);
		return logger;
	}
}
