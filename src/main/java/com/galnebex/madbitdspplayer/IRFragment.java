/*
 * Shows a fixed list of eleven labels in a ListView through an ArrayAdapter with the platform's
 * one-line item layout; no selection handling is attached.
 */
package com.galnebex.madbitdspplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class IRFragment extends Fragment {
    final String[] names = {
            "Трек+",
            "Трек-",
            "Папка+",
            "Папка-",
            "Play",
            "Стоп",
            "Громкость+",
            "Громкость-",
            "Сабвуфер+",
            "Сабвуфер-",
            "Предустановка+"
    };

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ir, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // getView() here returns the view just built by onCreateView, the same one passed in as
        // view.
        ListView file_list = getView().findViewById(R.id.list_files);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getView().getContext(), android.R.layout.simple_list_item_1, names);

        file_list.setAdapter(adapter);
    }

}
