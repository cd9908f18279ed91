/*
 * Loads the licensing service under OSGi, guarded by a signature check. start requires the bundle
 * "com.codemeter" to be signed by a certificate with the same SHA-256 fingerprint as the
 * certificate that signed this bundle, and requires each of its entries to verify. Only after that
 * does start build a WibuLicenseRepository, wrap it in a VlalLicenseRepository and register the
 * wrapper as the LicenseRepository service. If this bundle is unsigned, the comparison is skipped.
 * stop relies on the two fields that start set.
 */
package com.vector.licensing.vlal;

import com.vector.licensing.vlal.internal.VlalLicenseRepository;
import com.vector.licensing.vlal.internal.WibuLicenseRepository;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.signedcontent.InvalidContentException;
import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentEntry;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.signedcontent.SignerInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ActivatorVlal implements BundleActivator {	
	
	/**
	 * Both fingerprints must use the same digest, or their hex strings could never match.
	 */
	private static final String FINGERPRINT_HASH_ALGO = "SHA-256";
	
	/**
	 * Kept so stop can call stopRefreshCheck, which the LicenseRepository interface does not
	 * declare.
	 */
	private WibuLicenseRepository		wibuRepository;
    private ServiceRegistration<LicenseRepository>	licenseRepositoryRegistration;
	
    @Override
	public void start(BundleContext bundleContext) throws BundleException {
		// Verify the code meter lib
		try {
			// The check runs before any repository exists, so a failure leaves no service
			// registered and the bundle does not start.
			if (! verifyCodeMeterLib(bundleContext)) {
				throw new BundleException("Bundle com.codemeter could not be verified");
			}
		} catch (InvalidKeyException | SignatureException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | IOException ex) {
			throw new BundleException("An error occurred while verifying bundle com.codemeter", ex);
		}		
        
		// Initialize the license repository
		wibuRepository 			= new WibuLicenseRepository();
		LicenseRepository licenseRepository = new VlalLicenseRepository(wibuRepository);
        
        // Make the service known to the OSGi platform
		Dictionary<String, String> props = new Hashtable<String, String>();
		// The property dictionary is empty, so consumers can look the service up only by its
		// interface.
		licenseRepositoryRegistration = bundleContext.registerService(LicenseRepository.class, licenseRepository, props);

	}
	
	/**
	 * Returns the uppercase hex SHA-256 of the first chain certificate of this bundle's single
	 * signer, or null if there is no signer. Two or more signers raise SignatureException and an
	 * empty chain raises CertificateException, and start turns either one into a BundleException.
	 */
	private static String getFingerprintOfThisBundle(BundleContext bundleContext) throws InvalidKeyException, SignatureException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
		Bundle thisBundle = bundleContext.getBundle();
		ServiceReference<SignedContentFactory> signedContentFactoryService = bundleContext
				.getServiceReference(SignedContentFactory.class);
		SignedContentFactory scf = bundleContext.getService(signedContentFactoryService);
		SignedContent signedContent = scf.getSignedContent(thisBundle);
		SignerInfo[] signerInfos = signedContent.getSignerInfos();
		if (signerInfos.length == 0) {
			return null;
		}
		if (signerInfos.length > 1) {
			throw new SignatureException("Unexpected signature of bundle com.vector.licensing.vlal");
		}
		SignerInfo signerInfo = signerInfos[0];
		Certificate[] certificateChain = signerInfo.getCertificateChain();
		if (certificateChain.length == 0) {
			throw new CertificateException("No cert found in bundle com.vector.licensing.vlal");
		}
		Certificate certificate = certificateChain[0];
		byte[] encoded = certificate.getEncoded();
		byte[] hash = MessageDigest.getInstance(FINGERPRINT_HASH_ALGO).digest(encoded);
		String fingerprint = toHexString(hash);
		return fingerprint;
	}
	
	
	/**
	 * Returns true at once when this bundle is unsigned. Otherwise "com.codemeter" must have
	 * exactly one signer, the fingerprint of that signer's first certificate must match, and each
	 * entry must be signed and pass verify(). InvalidContentException becomes false, while the
	 * other declared exceptions propagate to start.
	 */
	private static boolean verifyCodeMeterLib(BundleContext bundleContext) throws InvalidKeyException, SignatureException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
		String expectedFingerprint = getFingerprintOfThisBundle(bundleContext);
		if (expectedFingerprint == null) {
			return true;
		}
		
		Bundle bundle = Platform.getBundle("com.codemeter");
		
		ServiceReference<SignedContentFactory> signedContentFactoryService = bundleContext
				.getServiceReference(SignedContentFactory.class);
		SignedContentFactory scf = bundleContext.getService(signedContentFactoryService);
		
		SignedContent signedContent = scf.getSignedContent(bundle);
		SignerInfo[] signerInfos = signedContent.getSignerInfos();

		if ( signerInfos.length != 1 ) {
			return false;
		}
		SignerInfo signerInfo = signerInfos[0];
		Certificate[] certificateChain = signerInfo.getCertificateChain();
		if (certificateChain.length == 0) {
			return false;
		}
		Certificate certificate = certificateChain[0];
		byte[] encoded = certificate.getEncoded();
		byte[] hash = MessageDigest.getInstance(FINGERPRINT_HASH_ALGO).digest(encoded);
		String fingerprint = toHexString(hash);
		if (! expectedFingerprint.equals(fingerprint)) {
			return false;
		}
				
		// One unsigned or altered entry is enough to reject the whole bundle.
		SignedContentEntry[] signedEntries = signedContent.getSignedEntries();
		for (SignedContentEntry signedContentEntry : signedEntries) {
			if (! signedContentEntry.isSigned()) {
				return false;
			}
			try {
				signedContentEntry.verify();
			} catch (InvalidContentException ex) {
				return false;
			}
		}
		
		return true;
	}
    
    /**
     * Writes two uppercase hex digits per byte, high nibble first. The mask after the shift
     * removes sign extension, so byte 0xA7 (int -89) becomes "A7", and a 32-byte digest gives 64
     * characters.
     */
    private static String toHexString(byte[] data) {
    	final char[] hexCode = "0123456789ABCDEF".toCharArray();
    	StringBuilder result = new StringBuilder(2*data.length);
    	for (byte element : data) {
    		int i = element;
    		result.append(hexCode[(i >> 4) & 0xF]);
    		result.append(hexCode[(i & 0xF)]);
    	}
    	return result.toString();
    }
    	

	@Override
	public void stop(BundleContext bundleContext) {
		// Both fields exist only if start completed, and the refresh check is halted before the
		// service is withdrawn.
		wibuRepository.stopRefreshCheck();
		licenseRepositoryRegistration.unregister();
    }
	
}
