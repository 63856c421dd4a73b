/*
 * Application entry point that keeps the display, canvas, screens, font and player details in
 * static fields that the screens read. startApp only calls showAtStart on a VSERV_BCI_CLASS_000
 * built from this MIDlet, and the setup itself lives in VSERV_BCI_orgApp_Start_000.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class UraniumIncMIDlet extends MIDlet 
{
    public static UraniumIncMIDlet instance;
    public static Display display;
    public static GameCanvas gameCanvas;
	public static GameScreen gameScreen;
	public static LevelScreen levelScreen;
    static BitmapFont font;
    public static IntroScreen introScreen;

    /**
     * Empty until GameScreen's constructor fills them from save data.
     */
    public static String country = "";
    public static String playerName = "";
    public static String email = "";
    public ScoreSubmitForm scoreScreen;
    
    private static final int[][] colorPalette = new int[][] { 
            { 15461132, 0 }, 
            { 0, 0 }, 
            { 16777215, 0 } };
    
           public ScoreSubmitForm submitForm;

    
    public UraniumIncMIDlet() 
    {
    }
    

    protected void destroyApp(boolean unconditional) 
    {

    	
    }

        protected void pauseApp()
        {
        }
        protected void startApp()
        {
        	new VSERV_BCI_CLASS_000(this).showAtStart(); 
        }
    	protected void VSERV_BCI_orgApp_Start_001()
    	{
    		
    	}
    	
    	/**
    	 * Order matters here. instance is set first because getDisplay uses it, and gameScreen is
    	 * built before the GameCanvas that receives it. The canvas is made current last.
    	 */
    	public void VSERV_BCI_orgApp_Start_000()
    	{
        
        /* assign current instance to static var */
        instance = this;
        UraniumIncMIDlet.display = Display.getDisplay(instance);
        TextUtil.init();
        
        
                try 
                {
                    // A failed font load is only logged, which leaves font null.
                    font = BitmapFont.create("/text_N60.fnt", colorPalette);
                } 
                catch (Exception ex) 
                {
                    System.out.println("Exception while loading font images...");
                }
                
                introScreen = new IntroScreen();
        TextUtil.init();
        
        gameScreen = new GameScreen();
		levelScreen = new LevelScreen();
		gameCanvas = new GameCanvas(gameScreen, null);
                
        /* create pre loader */
        new Preloader();
        
        scoreScreen = new ScoreSubmitForm();
        
        display.setCurrent(gameCanvas);
        
    	}
    

}
