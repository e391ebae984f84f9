/*
 * onCreate fills the section list from a string array and maps a tapped position to a section by
 * its ordinal. showSection clears the back stack and puts the section's fragment into
 * settings_content. onSwapContentFragment, called from a section's fragment, pushes a sub-page
 * onto the back stack, so Back returns to the section.
 */
package com.zenratra.keosklib.settings.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.settings.Constants;
import com.zenratra.keosklib.settings.fragments.contents.ContentCreator;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment;

/**
 * The settings screen: the list of sections, and beside it the content of the chosen one. The
 * section shown first is the one in the extra LOAD_SECTION_EXTRA (a Constants.SETTINGS_SECTION),
 * else ABOUT.
 */
public class SettingsActivity extends FragmentActivity implements ContentFragment.ContentFragmentCallback
{
    public static final String LOAD_SECTION_EXTRA = "load_section_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        ListView sectionList = (ListView)findViewById(R.id.settings_sections_list);
        sectionList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.settings_sections)));
        sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position must be a valid ordinal, so the string array must not hold more
                // entries than the enum.
                showSection(Constants.SETTINGS_SECTION.values()[position]);
            }
        });

        // A recreated activity gets back the fragments it showed.
        if (savedInstanceState == null)
        {
            // The extra must be a SETTINGS_SECTION or absent; anything else fails the cast.
            Constants.SETTINGS_SECTION section = (Constants.SETTINGS_SECTION)getIntent().getSerializableExtra(LOAD_SECTION_EXTRA);
            showSection(section != null ? section : Constants.SETTINGS_SECTION.ABOUT);
        }
    }

    /**
     * Shows the section in place of the one shown, together with the pages it swapped in.
     */
    private void showSection(Constants.SETTINGS_SECTION section)
    {
        ContentFragment content = ContentCreator.getContent(section);
        // A section without content leaves the current one shown.
        if (content != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops every entry, so Back cannot reach sub-pages of the section that was shown
            // before.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().replace(R.id.settings_content, content).commit();
        }
    }

    @Override
    public void onSwapContentFragment(ContentFragment contentFragment)
    {
        // Added to the back stack, so Back restores the fragment that was replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, contentFragment).addToBackStack(null).commit();
    }
}
