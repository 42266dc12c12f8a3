/*
 * Reads license markup text into a LicenseManager. The constructor wraps the text in an
 * HtmlTokenizer. parse walks the tokens and tracks the current tag name and whether it is inside a
 * licensee or licensedsite section. Opening tags set those section flags or switch on boolean
 * options of the manager. Closing tags clear the section flag and the current name. Text under a
 * current name goes through handleText to a setter.
 */
package com.dallator.eop.editor.css;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

public class LicenseParser {
  protected Reader reader;
  protected HtmlTokenizer tokenizer;
  protected MarkupTag currentElement = null;
  /**
   * The tag names parse accepts, besides "?" and "?xml"; any other name throws MarkupException.
   */
  static Vector KNOWN_TAGS = new Vector();
  protected LicenseManager licenseInfo;
  /**
   * Tag whose text is being read. It is null after a closing tag, so text between tags is ignored
   * until the next opening tag.
   */
  String currentTagName;
  /**
   * True between the opening and closing licensee tags; handleText uses it to route name, street,
   * city and country text.
   */
  boolean inLicensee;
  boolean inLicensedSite;

  public static final int END_OF_INPUT = -1, TOKEN_NONE = 0;
  static {
    KNOWN_TAGS.addElement("license");
    KNOWN_TAGS.addElement("licenseserialno");
    KNOWN_TAGS.addElement("licensee");
    KNOWN_TAGS.addElement("name");
    KNOWN_TAGS.addElement("address");
    KNOWN_TAGS.addElement("street");
    KNOWN_TAGS.addElement("city");
    KNOWN_TAGS.addElement("country");
    KNOWN_TAGS.addElement("providedby");
    KNOWN_TAGS.addElement("product");
    KNOWN_TAGS.addElement("majorversion");
    KNOWN_TAGS.addElement("minorversion");
    KNOWN_TAGS.addElement("licensetype");
    KNOWN_TAGS.addElement("amount");
    KNOWN_TAGS.addElement("unit");
    KNOWN_TAGS.addElement("educationalinstitutionsonly");
    KNOWN_TAGS.addElement("licensedsite");
    KNOWN_TAGS.addElement("maintenanceexpirationdate");
    KNOWN_TAGS.addElement("expirationdate");
    KNOWN_TAGS.addElement("purchasedate");
    KNOWN_TAGS.addElement("servernames");
    KNOWN_TAGS.addElement("servername");
    KNOWN_TAGS.addElement("advanced");
    KNOWN_TAGS.addElement("noactivation");
    KNOWN_TAGS.addElement("activationurl");
    KNOWN_TAGS.addElement("noevalwatermark");
    KNOWN_TAGS.addElement("nolabel");
    KNOWN_TAGS.addElement("bundledwith");
    KNOWN_TAGS.addElement("conditions");
    KNOWN_TAGS.addElement("condition");
    KNOWN_TAGS.addElement("publickey");
    KNOWN_TAGS.addElement("servleturl");
    KNOWN_TAGS.addElement("signatureinformation");
    KNOWN_TAGS.addElement("signdate");
    KNOWN_TAGS.addElement("signature");
    KNOWN_TAGS.addElement("checksum");
  }

  public LicenseParser(String text, String sourceName) throws Exception {
    reader = new StringReader(text);
    tokenizer = new HtmlTokenizer(reader, false);
    licenseInfo = new LicenseManager(sourceName);
  }

  public LicenseManager parse() throws MarkupException, IOException {
    int lastType = TOKEN_NONE;
    // Reads until nextToken returns MarkupNode.TYPE_UNKNOWN. A token of type -3 is parsed as a
    // tag, one of type -2 is handled as text, and other types are skipped.
    while ((lastType = tokenizer.nextToken()) != MarkupNode.TYPE_UNKNOWN) {
      int tk = tokenizer.getTokenType();
      if (tk == -3) {
        // re-interpret the tag as a license action
        currentElement = new MarkupTag();
        HtmlTokenizer.parseTag(tokenizer.getTokenBuffer(), currentElement);
        // getLicenseText supplies the name used for all matching below.
        currentTagName = currentElement.getLicenseText();
        if (KNOWN_TAGS.contains(currentTagName)) {
          // if the tag is closing, it always preempts the possible others
          if (currentElement.isActive()) {
            if (currentTagName.equals("licensee")) {
              inLicensee = false;
            } else if (currentTagName.equals("licensedsite")) {
              inLicensedSite = false;
            }
            currentTagName = null;
          } else {
            // Opening tags only set flags here; their text is stored later by handleText. Nothing
            // in this parser switches the four options off again.
            if (currentTagName.equals("licensee")) {
              inLicensee = true;
            } else if (currentTagName.equals("licensedsite")) {
              inLicensedSite = true;
            } else if (currentTagName.equals("educationalinstitutionsonly")) {
              licenseInfo.setEducationalOnly(true);
            } else if (currentTagName.equals("noactivation")) {
              licenseInfo.setNoActivation(true);
            } else if (currentTagName.equals("noevalwatermark")) {
              licenseInfo.setNoEvalWatermark(true);
            } else if (currentTagName.equals("nolabel")) {
              licenseInfo.setNoLabel(true);
            }
          }

        } else if (currentTagName.equals("?") || currentTagName.equals("?xml")) {
          //Don't need to do anything for these
        } else {
          // Parsing stops here, so no manager is returned.
          throw new MarkupException("unknown tag: " + currentTagName);
        }
      } else if (tk == -2) {
        // Text with no current name is dropped. After "?" or "?xml" the name is kept, but
        // handleText matches nothing for it.
        if (currentTagName != null) {
          String txt = tokenizer.getTokenBuffer().toString();
          txt = HtmlTokenizer.decodeEntities(txt);
          handleText(txt);
        }
      }
    }
    return licenseInfo;
  }

  /**
   * Trims the text and passes it to the setter chosen by the current tag name. name is stored only
   * inside licensee. street, city and country go to different setters inside licensee and inside
   * licensedsite, and are dropped outside both. servername and condition go to add methods, and
   * the others go to set methods. Known tags without a branch here, such as license or address,
   * contribute no text.
   */
  void handleText(String text) throws MarkupException {

    text = text.trim();

    if (currentTagName.equals("licenseserialno"))
      licenseInfo.setLicensee(text);
    else if (currentTagName.equals("name")) {
      if (inLicensee)
        licenseInfo.setCompany(text);
    }

    else if (currentTagName.equals("street")) {
      if (inLicensee)
        licenseInfo.setLicenseFile(text);
      else if (inLicensedSite)
        licenseInfo.setServerAddress(text);
    }

    else if (currentTagName.equals("city")) {
      if (inLicensee)
        licenseInfo.setCustomerId(text);
      else if (inLicensedSite)
        licenseInfo.setReleaseCode(text);
    }

    else if (currentTagName.equals("country")) {
      if (inLicensee)
        licenseInfo.setProduct(text);
      else if (inLicensedSite)
        licenseInfo.setIssueDate(text);
    }

    else if (currentTagName.equals("providedby"))
      licenseInfo.setOrganization(text);
    else if (currentTagName.equals("product"))
      licenseInfo.setStartDate(text);
    else if (currentTagName.equals("majorversion"))
      licenseInfo.setVersion(text);
    else if (currentTagName.equals("minorversion"))
      licenseInfo.setEdition(text);
    else if (currentTagName.equals("licensetype"))
      licenseInfo.setLicenseType(text);
    else if (currentTagName.equals("amount"))
      licenseInfo.setUser(text);
    else if (currentTagName.equals("unit"))
      licenseInfo.setMachine(text);
    else if (currentTagName.equals("maintenanceexpirationdate"))
      licenseInfo.setOemId(text);
    else if (currentTagName.equals("expirationdate"))
      licenseInfo.setExpiryDate(text);
    else if (currentTagName.equals("purchasedate"))
      licenseInfo.setChannel(text);
    else if (currentTagName.equals("servername"))
      licenseInfo.addAllowedHost(text);
    else if (currentTagName.equals("activationurl"))
      licenseInfo.setLicensedTo(text);
    else if (currentTagName.equals("bundledwith"))
      licenseInfo.setPlatform(text);
    else if (currentTagName.equals("condition"))
      licenseInfo.addFeature(text);
    else if (currentTagName.equals("publickey"))
      licenseInfo.setOemKey(text);
    else if (currentTagName.equals("servleturl"))
      licenseInfo.setServerPath(text);
    else if (currentTagName.equals("signdate"))
      licenseInfo.setSignature(text);
    else if (currentTagName.equals("signature"))
      licenseInfo.setSalt(text);
    else if (currentTagName.equals("checksum"))
      licenseInfo.setExpectedHash(text);
  }
}
