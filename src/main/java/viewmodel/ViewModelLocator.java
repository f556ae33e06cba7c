/*
 * Builds a new view model by reflection on each get call, passing the activity's Application.
 * Nothing is cached, so two calls return two separate instances.
 */
package viewmodel;

import android.app.Activity;
import android.app.Application;

/**
 * Makes view models for an activity, each through its constructor taking the Application.
 */
public class ViewModelLocator {

    private final Application application;

    private ViewModelLocator(Application application) {
        this.application = application;
    }

    public static ViewModelLocator of(Activity activity) {
        return new ViewModelLocator(activity.getApplication());
    }

    public <T extends BaseViewModel> T get(Class<T> modelClass) {
        try {
            // Needs a public constructor with exactly one Application parameter. A missing
            // constructor, an abstract class or a constructor that throws all surface as
            // IllegalArgumentException, with the cause kept.
            return modelClass.getConstructor(Application.class).newInstance(application);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make " + modelClass.getName(), e);
        }
    }
}
