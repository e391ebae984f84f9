package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows a single FAQ entry, with question and answer.
 *
 */
public class ContentHelpFAQ extends ContentFragment
{

    // The arguments keep the FAQ id when the system recreates the fragment
    private static final String FAQ_QUESTION_ID_ARGUMENT = "faq_question_id";

    /**
     * The id of the FAQ shown by this fragment
     */
    private int mFaqQuestionId;

    /**
     * Set the FAQ id to be used. Must be set right after instantiation
     */
    public void setFaqQuestionId(int faqId)
    {
        // Must be a valid index into both faq_questions and faq_answers. If this is never called,
        // the id stays 0 and the first entry is shown.
        mFaqQuestionId = faqId;
        Bundle arguments = new Bundle();
        arguments.putInt(FAQ_QUESTION_ID_ARGUMENT, faqId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.settings_section_faq, null);
        if (getArguments() != null)
        {
            mFaqQuestionId = getArguments().getInt(FAQ_QUESTION_ID_ARGUMENT);
        }

        final TextView faqTitle =
                (TextView)view.findViewById(R.id.settings_faq_title);
        final TextView faqContent =
                (TextView)view.findViewById(R.id.settings_faq_content);

        // Get the text to be shown
        String questionText = getResources().getStringArray(R.array.faq_questions)[mFaqQuestionId];
        // faq_answers must be parallel to faq_questions, because the same index pairs a question
        // with its answer.
        String answerText = getResources().getStringArray(R.array.faq_answers)[mFaqQuestionId];

        // Show the question and answer
        faqTitle.setText(questionText);
        faqContent.setText(answerText);

        return view;
    }

}
