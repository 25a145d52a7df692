/*
 * Runs annotated test methods inside a libGDX LWJGL window, one step per rendered frame. test()
 * records the window size, instantiates the subclass and stores it as the static instance, and
 * create() gathers that instance's public UnitTest methods. Each render() invokes the current
 * method: true counts a success and advances, while false redraws the GUI and re-invokes the same
 * method next frame. After the last method, totals are printed and the JVM exits.
 */
package net.ce.tool;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.ce.GUI;
import net.ce.gfx.G3DScene;

public class CETest implements ApplicationListener
{
	private static CETest instance;
	
	protected static GUI ui;
	
	private static int HEIGHT = 100, WIDTH =200;
	
	private static List<Method> methods = new ArrayList<Method>();
	
	protected static boolean inRendering = false;

	private short error, ok;

	Class<?>[] NOPARAM = new Class<?>[]{};
	
	public CETest()
	{
		
	}
	/**
	 * Only stores the given test object in the static instance read by create() and render().
	 */
	public CETest(CETest newInstance) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException 
	{
		instance = newInstance;
	}
	
	protected void doBefore()
	{
	}
	
	/**
	 * Launches a test UI on the given class
	 * @param clazz
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 * @throws IllegalArgumentException 
	 */
	public static void test(Class<? extends CETest> clazz,int w,int h) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Valrofen";
		cfg.useGL20 = true;
	
		System.out.println("Launching test on "+clazz.getName()+"\n");
		
		cfg.resizable = false;
		WIDTH = w;
		HEIGHT = h;
		cfg.width = WIDTH;
		cfg.height = HEIGHT;
		cfg.samples = 2;
		cfg.depth = 16;
		cfg.stencil = 8;
		// newInstance() needs an accessible no-argument constructor on the test subclass.
		new LwjglApplication(new CETest(clazz.newInstance()), cfg);
	}
	
	@Override
	public void create() 
	{
		ui = new GUI(WIDTH, HEIGHT,false) {
			
			@Override
			public void create() 
			{
				
			}
		};
		// let's fill the list of test methods : 
		for(Method m : instance.getClass().getMethods())
		{
			// getMethods() returns only public methods, inherited ones included, in no guaranteed
			// order.
			if(m.getAnnotation(UnitTest.class)!=null)
			{
				methods.add(m);
			}
		}
	}

	@Override
	public void dispose() 
	{
	}

	@Override
	public void pause() 
	{
	}

	private int idx = 0;
	@Override
	public void render() 
	{
		if(idx==methods.size())
		{
			System.out.println("\nTerminated : "+ok+" sucess(es) and "+error+" error(s)");
			System.exit(0);
		}
		boolean goNext = true;
		Method m = methods.get(idx);
		try 
		{
			if(!inRendering)
			{
				System.out.print("Testing : "+m.getName());
			}
			// Test methods must take no arguments and return a boolean. A null or non-boolean
			// result throws here, is counted as an error, and the loop still advances because
			// goNext keeps its initial true.
			goNext = (Boolean) m.invoke(instance, NOPARAM);
				
			if(goNext)
			{
				System.out.println(" [OK]");
				ok++;
			}
			else if(!inRendering)
				System.out.println(" [DISPLAYED]");
			
		} 
		catch (Exception e) 
		{
			// Reflection wraps a thrown AssertionError in InvocationTargetException, so its cause
			// separates a failed assertion from any other error.
			if(e.getCause() instanceof AssertionError)
			{
				System.out.println(" [FAILED]");		
			}
			else
			{
				System.out.println(" [ERROR]");		
			}
			if(e instanceof InvocationTargetException)
				e.getCause().printStackTrace(System.out);
			else
				e.printStackTrace(System.out);
			error++;
		}
		finally
		{
			if(goNext)
			{
				inRendering = false;
				idx++;
			}
			else
			{
				inRendering = true;
				G3DScene.clearScreen(0,0,0,1);
				ui.render();
			}
		}
	}

	@Override
	public void resize(int width, int height) 
	{
	}

	@Override
	public void resume() 
	{
	}
	

	public void assertEquals(Object expected, Object value)
	{
		try
		{
			// The assert only fires when the JVM runs with assertions enabled; otherwise neither
			// helper fails. A null expected throws NullPointerException, reported as ERROR.
			assert(expected.equals(value));
		}catch(AssertionError e)
		{
			// just to spy if we failed on an assertion better than on a crash
			
			throw new AssertionError("Assertion failed : expected="+expected+" value="+value);
		}
	}
	public void assertTrue(boolean condition)
	{
		assert(condition);
	}
}
