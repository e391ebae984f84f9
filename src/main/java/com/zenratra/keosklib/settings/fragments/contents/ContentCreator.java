/*
 * Maps a settings section to a freshly created content fragment. Each call returns a new instance.
 * Any section not listed in the switch yields null, which the caller must handle.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import com.zenratra.keosklib.settings.Constants;

public class ContentCreator
{
	/**
	 * Example: APP_ID gives a new ContentAppID and FEEDBACK a new ContentFeedbackCenter; an
	 * unmatched value reaches default and the method returns null.
	 */
	public static ContentFragment getContent(Constants.SETTINGS_SECTION section)
	{
		ContentFragment contentFragment = null;
		
		switch (section)
		{
		    case ABOUT:
		    	contentFragment = new ContentAbout();
		        break;
		    case LEGAL:
		    	contentFragment = new ContentLegal();
		        break;
		    case HELP:
		    	contentFragment = new ContentHelp();
		        break;
		    case STORAGE:
		    	contentFragment = new ContentStorage();
		    	break;
            case SHOWROOM:
                contentFragment = new ContentShowroom();
                break;
            case POWERED_BY:
                contentFragment = new ContentPoweredBy();
                break;
            case RESTORE_PURCHASES:
                contentFragment = new ContentRestorePurchases();
                break;
            case RECOMMEND:
                contentFragment = new ContentRecommendAppCenter();
                break;
            case FEEDBACK:
                contentFragment = new ContentFeedbackCenter();
                break;
            case APP_ID:
                contentFragment = new ContentAppID();
                break;
            case APP_IMPROVEMENT:
                contentFragment = new ContentAppImprovement();
                break;
            default:
		        break;
		}
		
		return contentFragment;
	}
}
