/*
 * Supplies an EditorOptions whose overrides, apart from getActivity, all have empty bodies, so
 * draft, upload, intent, result and release calls return at once. It keeps only the activity it
 * was built with and hands it back from getActivity. EditorFactory returns it when the editor type
 * matches no known case.
 */
package com.renrorel.coterie.ui.editor.info

import android.content.Intent

import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.main.FileData

import io.reactivex.Observable

class DefaultEditor(
        private val activity: AppBaseActivity
) : EditorOptions(activity) {
    override fun getActivity(): AppBaseActivity {
        return activity
    }

    override fun clearDraft() {

    }

    override fun onRequestResult(requestCode: Int) {

    }

    override fun handleIntent(data: Intent?) {

    }

    /**
     * None of the passed observables are subscribed here, so nothing they wrap is triggered
     * through this editor.
     */
    override fun saveDraft(tripleObservable: Observable<Triple<List<Label>, Att, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun uploadTopic(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun uploadFiles(uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun release() {

    }

}
