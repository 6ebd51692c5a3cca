/*
 * Holds the UI's localized strings, loaded from the ds/visor/lang/tags resource bundle for the
 * default locale. The constructor walks this class's declared fields by reflection. It gives each
 * field the bundle value whose key equals the field name. Adding a string therefore needs only a
 * new String field and a matching key in the bundle files.
 */
package ds.visor;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

public class TagsBundle {
    String waiting;
    String no_images;
    String image_not_found;
    String image_loading;
    String image_load_error;
    String folder_empty;
    String folder_load_error;
    String folder_loading;
    String folder_not_found;
    String unsupported_format;
    String button_menu;
    String button_open;
    String button_back;
    String button_prev;
    String button_next;
    String error_area;
    String access_error;
    String home_dir;
    String folder_reload;
    String menu_rename;
    String menu_copy;
    String menu_delete;
    String dialog_rename_title;
    String dialog_rename_msg;
    String dialog_rename_success_msg;
    String dialog_access_error_title;
    String dialog_file_not_found_msg;
    String dialog_permission_denied_msg;
    String dialog_rename_unable_title;
    String dialog_file_already_exists_msg;
    String dialog_rename_error_title;
    String dialog_error_msg;
    String dialog_delete_title;
    String dialog_delete_msg;
    String dialog_success_title;
    String dialog_delete_success_msg;
    String dialog_delete_unable_title;
    String dialog_delete_unable_msg;
    String no_more_images;
    String dialog_delete_error_title;
    String dialog_copy;
    String dialog_copy_unable_title;
    String dialog_copy_success_msg;
    String dialog_copy_error_title;
    String dialog_folder_already_exists_msg;
    String dialog_folder_not_found_msg;
    String menu_about;
    String menu_about_includes;
    String yes;
    String no;
    String accept;
    String cancel;
    String menu_cache;
    String dialog_cache_disable_title;
    String dialog_cache_disable_msg;
    String dialog_cache_enable_title;
    String dialog_cache_enable_msg;
    String menu_unselect;
    String dialog_delete_batch_title;
    String dialog_delete_batch_msg;
    String dialog_delete_batch_success_msg;
    String dialog_delete_batch_unable_title;
    String dialog_delete_batch_unable_msg;
    String dialog_delete_batch_error_title;
    String dialog_copy_batch_success_msg;
    String dialog_copy_batch_unable_title;
    String dialog_copy_batch_error_title;
    String task_copy;
    String task_delete;
    String selected_image;
    String selected_images;
    
    public TagsBundle() {
        ResourceBundle bundle = ResourceBundle.getBundle("ds/visor/lang/tags");
        // Each declared field is filled with the bundle entry of the same name.
        Field[] fields = this.getClass().getDeclaredFields();
        // Only fields declared in this class are visited, and the loop assigns a String to each of
        // them, so every declared field must be a String with a matching key. A missing key makes
        // getString throw MissingResourceException, which this catch does not cover, so the
        // exception propagates out of the constructor.
        for (Field field : fields) {
            try {
                field.set(this, bundle.getString(field.getName()));
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                // Access or type errors are reported for that one field and the loop continues, so
                // that field stays null.
                System.err.println("Error loading strings via Reflection: " + ex.toString());
            }
        }
    }
}
