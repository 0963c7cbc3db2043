/*
 * Holds the app settings that PS_XmlParser fills by reflection. Each public String field whose
 * name matches a direct child element of the settings root receives that element's trimmed text,
 * so a field's name must match the element name exactly, case included. Fields with no matching
 * element stay null, isDynamic is set from its own element, and publications collects every
 * publication element. The class implements Serializable, as does PS_Publication, so the whole
 * object, list included, can be serialised.
 */
package com.sollario.android.reader.framework.xml.appsettings;

import com.sollario.android.reader.framework.xml.editions.PS_Publication;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The app's settings as the settings service sends them: one String field per element of the same
 * name, plus isDynamic and the publications.
 */
public class PS_AppSettings implements Serializable
{
	/**
	 * This is fixed at 1; changing it makes copies serialised earlier fail to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	public boolean isDynamic;
	public ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();

	/**
	 * The names below are element names, so renaming a field stops it from being filled.
	 */
	public String ContactDeveloperEmail;
	public String CustomAdvertSplash;
	public String CustomAdvertURLOtherScreens;
	public String GAIpadCode;
	public String GAIphoneCode;
	public String IPadCustomAdvertSplash;
	public String IPadCustomAdvertURLOnOtherScreens;
	public String IPadSplashTime;
	public String LogoLandPhone;
	public String LogoLandPhoneRet;
	public String LogoLandTablet;
	public String LogoPortPhone;
	public String LogoPortPhoneRet;
	public String LogoPortTablet;
	public String SHKTwitterConsumerKey;
	public String SHKTwitterSecret;
	public String aboutlocation;
	public String backgroundTileImage;
	public String bgColour;
	public String brandlogo;
	public String customLoginDescription;
	public String customLoginFirstPlaceholder;
	public String customLoginImage;
	public String customLoginSecondPlaceholder;
	public String facebookApiKey;
	public String faqlocation;
	public String gradientBottomColour;
	public String gradientTopColour;
	public String lastModified;
	public String nametitles;
	public String openingscreenurlIPad;
	public String openingscreenurlIPadLand;
	public String openingscreenurlIPhone;
	public String openingscreenurlIPhoneLand;
	public String placeholderimage;
	public String privacylocation;
	public String purchaseButtonText;
	public String refreshButtonBackgroundColour;
	public String refreshButtonTextColour;
	public String restoreButtonText;
	public String reverseReader;
	public String showCustomLogin;
	public String showHeader;
	public String showRefreshButton;
	public String showlogo;
	public String showsubinfobox;
	public String splashtime;
	public String subinfoboximage;
	public String subinfoboxtext;
	public String useBackgroundImage;
	public String useGradientBackground;
}
