package eu.dorvafen.blutagcontrol;

public class BluApp extends LocationApplication {
    
    private static BluApp instance;
    
    /**
     * instance is set when the framework constructs the application, so getInstance returns null
     * before that.
     */
    public BluApp() {
        instance = this;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    public static BluApp getInstance() {
        return instance; 
    }

}
