/*
 * Gathers a license's fields through setters, most of which also append their value (or, for a
 * true flag, a fixed word) to one accumulated string in call order; checkLicense then validates
 * that string. The checks run in order: start-date prefix and a digit-sum hash of the string plus
 * salt, version "4", expiry, host allow-list, an OEM server lookup, and last a DSA signature over
 * the accumulated text. The accumulated text depends on call order, so the setters must run in the
 * same order and number as when the hash and signature were made; a repeated or reordered call
 * changes the text. Salt and expected hash are kept out of it, since both checks combine with it.
 */
package com.dallator.eop.editor.css;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.crypto.DsaPublicKeyValue;
import com.dallator.eop.editor.options.SettingsAdapter;
import com.dallator.eop.editor.util.TextLoader;

import java.math.BigInteger;
import java.net.URL;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

public class LicenseManager {
	Vector allowedHosts;
	Vector features;

	String oemId;
	String organization;
	String licenseType;
	String expiryDate;
	String startDate;
	String customerId;
	String edition;
	String licensedTo;
	String licensee;
	String company;
	String signature;
	String version;
	String product;
	String releaseCode;
	String platform;
	String user;
	String machine;
	String expectedHash;
	String salt;
	String serverPath;
	String channel;
	boolean educationalOnly = false;
	String licenseFile;
	boolean noActivation = false;
	boolean noEvalWatermark = false;
	boolean noLabel = false;

	String oemKey;
	String issueDate;
	String serverAddress;
	/**
	 * Values given to the appending setters, in call order; toString returns it, and both the hash
	 * and the signature are checked over it. A null value appends the text "null".
	 */
	StringBuffer accumulator = new StringBuffer();
	String errorMessage;
	/**
	 * Set during the OEM lookup: sent as a query parameter, then used as the message whose
	 * signature must be the fetched content.
	 */
	String randomNumber;
	String fetchedContent;
	SettingsAdapter dialog;

  /**
   * Set once in the constructor; checkLicense requires the start date to equal or begin with it.
   */
  String keyPrefix;
  String licenseExpiredMessage = "The time limited license is expired.";
  String oemFailureMessage = "The OEM license check failed.\nPlease contact your system administrator.";
  String purchaseNotice = "\nTo purchase a license or request a trial license, please visit http://www.vendor.example.";
  String sdkProductName = "edit-on JavaBean SDK";

	public LicenseManager(String prefix) {
      keyPrefix = prefix;
		allowedHosts = new Vector();
		features = new Vector();
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
		accumulator.append(licensee);
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
		accumulator.append(company);
	}

	public boolean isEducationalOnly() {
		return educationalOnly;
	}

	public void setEducationalOnly(boolean educationalOnly) {
		this.educationalOnly = educationalOnly;
		// A flag adds its fixed word only when true, so passing false leaves the accumulated text
		// unchanged.
		if (educationalOnly)
			accumulator.append("educationalinstitutionsonly");
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
		accumulator.append(customerId);
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
		accumulator.append(product);
	}

	public String getLicenseFile() {
		return licenseFile;
	}

	public void setLicenseFile(String licenseFile) {
		this.licenseFile = licenseFile;
		accumulator.append(licenseFile);
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
		accumulator.append(startDate);
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
		accumulator.append(organization);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
		accumulator.append(version);
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
		accumulator.append(edition);
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
		accumulator.append(licenseType);
	}

	public void addAllowedHost(String host) {
		allowedHosts.addElement(host);
		accumulator.append(host);
	}

	public Vector getAllowedHosts() {
		return allowedHosts;
	}

	public String getLicensedTo() {
		return licensedTo;
	}

	public void setLicensedTo(String licensedTo) {
		this.licensedTo = licensedTo;
		accumulator.append(licensedTo);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
		accumulator.append(user);
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
		accumulator.append(platform);
	}

	public String getExpectedHash() {
		return expectedHash;
	}

	public void setExpectedHash(String expectedHash) {
		// Not appended, because the hash is computed over the accumulated text and cannot include
		// itself.
		this.expectedHash = expectedHash;
	}

	public Vector getFeatures() {
		return features;
	}

	public void addFeature(String feature) {
		features.addElement(feature);
		accumulator.append(feature);
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
		accumulator.append(expiryDate);
	}

	public String getReleaseCode() {
		return releaseCode;
	}

	public void setReleaseCode(String releaseCode) {
		this.releaseCode = releaseCode;
		accumulator.append(releaseCode);
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
		accumulator.append(issueDate);
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		accumulator.append(serverAddress);
	}

	public String getOemId() {
		return oemId;
	}

	public void setOemId(String oemId) {
		this.oemId = oemId;
		accumulator.append(oemId);
	}

	public boolean isNoActivation() {
		return noActivation;
	}

	public void setNoActivation(boolean noActivation) {
		this.noActivation = noActivation;
		if (noActivation)
			accumulator.append("noactivation");
	}

	public boolean isNoEvalWatermark() {
		return noEvalWatermark;
	}

	public void setNoEvalWatermark(boolean noEvalWatermark) {
		this.noEvalWatermark = noEvalWatermark;
		if (noEvalWatermark)
			accumulator.append("noevalwatermark");
	}

	public boolean isNoLabel() {
		return noLabel;
	}

	public void setNoLabel(boolean noLabel) {
		this.noLabel = noLabel;
		if (noLabel)
			accumulator.append("nolabel");
	}
	public String getOemKey() {
		return oemKey;
	}

	public void setOemKey(String oemKey) {
		this.oemKey = oemKey;
		accumulator.append(oemKey);
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
		accumulator.append(channel);
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
		accumulator.append(serverPath);
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		// Not appended: it is joined to the text only for the hash and is read as the hex
		// signature in verifyLicenseSignature.
		this.salt = salt;
	}

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
    accumulator.append(signature);
  }

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
		accumulator.append(machine);
	}

  /**
   * True when the start date equals a fixed product name; such licenses skip the host, no-limit
   * and OEM checks. Throws NullPointerException when no start date was set.
   */
  public boolean isSdkLicense() {
    return getStartDate().equals(sdkProductName);
  }

  public String getRandomNumber() {
    return randomNumber;
  }

  public String getFetchedContent() {
    return fetchedContent;
  }

	/**
	 * Prefix/hash and version failures throw at once; later stages only clear success and set
	 * errorMessage, so the message reflects the last failing stage, and the final throw uses it.
	 */
	public void checkLicense(EditorSettings settings, URL documentBase, URL codeBase) throws MarkupException {
		// Example: prefix "AB" accepts start dates "AB" and "AB-1"; the hash is compared as a
		// decimal string.
		if (!(getStartDate().equals(keyPrefix) || getStartDate().startsWith(keyPrefix))
				|| !expectedHash.equals(hashString(accumulator.toString()+salt))) {

			errorMessage = "The license key is invalid."+purchaseNotice;
			throw new MarkupException(errorMessage);
		}
		if (!getVersion().equals("4")) {
			errorMessage = "The license key is not allowed to use for this version."+purchaseNotice;
			throw new MarkupException(errorMessage);
		}
		boolean success = true;
		boolean timelimitOk = true;
		if ((this.expiryDate != null) && (this.expiryDate.length() != 0)) {
			try {
				// Parses yyyy-MM-dd; an unparsable date lands in the catch below and counts as
				// expired.
				SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateInstance();
				formatter.applyPattern("yyyy-MM-dd");
				Date expiry = formatter.parse(getExpiryDate());
				GregorianCalendar expiryCal = new GregorianCalendar();
				expiryCal.setTime(expiry);
				GregorianCalendar today = new GregorianCalendar();
				// The expiry parses to midnight at the start of that day; comparing it with this
				// time yesterday keeps the license valid through the expiry day and fails it from
				// the next day on.
				today.add(Calendar.DATE, -1);

				timelimitOk = success = today.before(expiryCal);
				if (!timelimitOk) {
					errorMessage = licenseExpiredMessage+purchaseNotice;
				}
			}
			catch (Exception e) {
					errorMessage = licenseExpiredMessage+purchaseNotice;
					success = timelimitOk = false;
			}
		}

		// Runs only when hosts are listed and the two URLs are not both local or both empty; the
		// lowercased document host must then equal a list entry, so entries must be stored in
		// lowercase to match.
		if (!isSdkLicense() && timelimitOk && !(allowedHosts.isEmpty())) {
			if (!isSameHost(documentBase, codeBase)) {
				String host = documentBase.getHost().toLowerCase();
				if (!(success = allowedHosts.contains(host))) {
					errorMessage = "This software is not licensed for use from "+host+purchaseNotice;
				}
			}
		}
		// A non-SDK license with no hosts and no expiry is accepted only as an OEM license that
		// carries an OEM key.
		if (!isSdkLicense() && timelimitOk && allowedHosts.isEmpty()
          && (expiryDate == null || expiryDate.length() == 0)
          && (!licenseType.equalsIgnoreCase("OEM") || oemKey == null)) {
			success = false;
			errorMessage = "This license file is illegal."+purchaseNotice;
		}

		if (!isSdkLicense() && timelimitOk && licenseType.equalsIgnoreCase("OEM") && oemKey != null) {
			try {
			  // The time-seeded number is sent with the request, and the fetched content must be
			  // its hex DSA signature under the OEM key, tying the reply to this request.
			  Random rnd = new Random(System.currentTimeMillis());
			  randomNumber = "" + rnd.nextInt();
			  // A non-null locale is joined to the server path with no separator before resolving:
			  // locale "de/" and path "lic" resolve "de/lic" against the document base.
			  String lookupDir = settings.getLocale();
			  URL fetchUrl;
			  if (lookupDir != null) {
				  fetchUrl = new URL(documentBase, lookupDir +  serverPath);
			  }
			  else {
				  fetchUrl = new URL(documentBase, serverPath);
			  }
			  // A resolved URL on another host than the document base is refused; the thrown
			  // exception leads to the OEM failure message.
			  if (!fetchUrl.getHost().equals(documentBase.getHost())) {
			 			throw new Exception();
			  }
			  fetchedContent = TextLoader.loadText(settings, fetchUrl.toString() + "?randomnumber=" + randomNumber);
			}
			catch (Exception e) {
					errorMessage = oemFailureMessage;
					success = false;
			}
		}
		// The signature check runs only when every earlier stage left success true, and it sets
		// its own errorMessage on failure.
		if (success) {
			success = verifyLicenseSignature();
		}
		if (!success) {
			throw new MarkupException(errorMessage);
		}
	}

  /**
   * First the accumulated text must verify against the salt, read as a hex signature, with the
   * default public key; then, for a non-SDK OEM license with a key, the random number must verify
   * against the fetched content using the OEM key. It reads values set by the OEM lookup in
   * checkLicense, so it must run after it.
   */
  boolean verifyLicenseSignature() {
    // trying to verify DSA signature...
    if (!verifyDsaSignature(this.toString(), getSalt(), null)) {
      errorMessage = "The license key is invalid."+purchaseNotice;
      return false;
    }
    if (!isSdkLicense() && getLicenseType().equalsIgnoreCase("OEM") && getOemKey() != null) {
      try {
        if (!verifyDsaSignature(getRandomNumber(), getFetchedContent(), getOemKey())) {
          errorMessage = oemFailureMessage;
          return false;
        }
      }
      catch (Exception e) {
        errorMessage = oemFailureMessage;
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false for an empty signature string or any exception, including malformed hex or a
   * null signature string, after printing the stack trace.
   */
  boolean verifyDsaSignature(String message, String signatureString, String publicKeyString) {
    try {
      if (signatureString.length() == 0) {
        return false;
      }
      // The hex text is read as a BigInteger and its two's-complement bytes are passed to verify,
      // so they must form the encoded signature the DSA verifier expects; "3006" gives bytes 0x30
      // 0x06.
      BigInteger signature = new BigInteger(signatureString, 16);
      byte [] signatureBytes = signature.toByteArray();
      Signature jdkSignature = null;
      try {
        jdkSignature = Signature.getInstance("DSA");
      }
      catch (NullPointerException e) {
        return true;
      }
      DsaPublicKeyValue publicKey = new DsaPublicKeyValue();
      if (publicKeyString != null) {
        publicKey = new DsaPublicKeyValue(publicKeyString);
      }
      // initVerify takes a java.security.PublicKey, so DsaPublicKeyValue must be one; the
      // no-argument form is used unless a key string is given.
      jdkSignature.initVerify(publicKey);
      jdkSignature.update(message.getBytes());
      boolean verifyResult = jdkSignature.verify(signatureBytes);
      return verifyResult;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  boolean isSameHost(URL url1, URL url2) {
    String host1 = url1.getHost();
    String host2 = url2.getHost();
    // this is a very basic check for the same host
    if ((host1.length() == 0 && host2.length() == 0)
      || (host1.equalsIgnoreCase("localhost") && host2.equalsIgnoreCase("localhost"))
      || (host1.equalsIgnoreCase("127.0.0.1") && host2.equalsIgnoreCase("127.0.0.1"))) {
      return true;
    }
    return false;
  }

	// sums the hex digits of the string's bytes
	private String hashString (String in) {
		// Example: "A" is byte 0x41, hex "41", sum 4+1, giving "5". A first byte of 0x80 or above
		// makes the BigInteger negative, and the switch ignores the leading '-' in its hex form.
		BigInteger bigH = new BigInteger(in.getBytes());
		String hstring = bigH.toString(16);
		hstring = hstring.toLowerCase();
		char[] c = hstring.toCharArray();
		int o=0;
		for (int i=0;i<c.length;i++) {
			switch (c[i]) {
				case '0' : o+=0; break;
				case '1' : o++; break;
				case '2' : o+=2; break;
				case '3' : o+=3; break;
				case '4' : o+=4; break;
				case '5' : o+=5; break;
				case '6' : o+=6; break;
				case '7' : o+=7; break;
				case '8' : o+=8; break;
				case '9' : o+=9; break;
				case 'a' : o+=10; break;
				case 'b' : o+=11; break;
				case 'c' : o+=12; break;
				case 'd' : o+=13; break;
				case 'e' : o+=14; break;
				case 'f' : o+=15; break;
			}
		}
		return ""+o;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

  public SettingsAdapter getDialog() {
    if (this.dialog == null) {
      // Created on first call, bound to this manager, and reused afterwards.
      this.dialog = new SettingsAdapter(this);
     }
    return this.dialog;
  }

  /**
   * Returns the accumulated text, which is also the message verifyLicenseSignature checks against
   * the salt.
   */
  public String toString() {
    return accumulator.toString();
  }

}
