/*
 * Base type that ViewModelLocator requires; every subclass must keep a public constructor that
 * takes only the Application.
 */
package viewmodel;

import android.app.Application;

/**
 * Base of the view models: holds the Application, which outlives any activity.
 */
public class BaseViewModel {

    private final Application application;

    public BaseViewModel(Application application) {
        this.application = application;
    }

    public Application getAppContext() {
        return application;
    }
}
