/*
 * Builds a UserProfile from a profile element during a SAX parse; getUserProfile is null until one
 * is seen.
 */
package fenmetor.apps.mapcel.logic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import fenmetor.apps.mapcel.model.UserProfile;

/**
 * Profile.xml: <profile showSupport="true"/>
 */
public class XMLUserProfileHandler extends DefaultHandler {

    private UserProfile _userProfile;

    public UserProfile getUserProfile() {
        return _userProfile;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("profile")) {
            _userProfile = new UserProfile();
            // A missing or non-"true" value gives false, since Boolean.parseBoolean ignores case
            // and returns false for null.
            _userProfile.setShowSupport(Boolean.parseBoolean(attributes.getValue("showSupport")));
        }
    }
}
