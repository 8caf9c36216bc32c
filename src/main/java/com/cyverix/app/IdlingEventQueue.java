/*
 * Runs registered idlers while the AWT event queue looks quiet. A repeating 100 ms Swing timer
 * posts a Ping, and a Ping dispatched within 500 time units of its creation stops the timer and
 * gives the idlers up to 50 ms; otherwise the timer restarts.
 */
package com.cyverix.app;

import com.cyverix.util.Time;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

public class IdlingEventQueue extends EventQueue
	{
	public interface Idler
		{
		/**
		 * @return true if there is still more work to be done.
		 */
		boolean idleTick();
		}


	// runs the idlers only if this ping was dispatched quickly, i.e. the queue is not busy
	class Ping implements Runnable
		{
		final long	_time;

		Ping()
			{
			_time = Time.microseconds();
			}

		public void run()
			{
			if (Time.microseconds() - _time < 500)
				{
				_idleCheck.stop();
				if (doIdle())
					EventQueue.invokeLater(new Ping());
				else
					_idleCheck.start();
				}
			else
				{
				_idleCheck.start();
				}
			}
		}


	IdlingEventQueue()
		{
		_idleCheck = new Timer(100, new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				EventQueue.invokeLater(new Ping());
				}
			});
		_idleCheck.setRepeats(true);
		_idleCheck.start();
		}

	boolean doIdle()
		{
		final long start = System.currentTimeMillis();
		// Each idler ticks until it reports no more work or the shared 50 ms budget ends, so later
		// idlers may wait for a later round.
		for (int i = 0; i < _idlers.size(); i++)
			{
			if (System.currentTimeMillis() - start >= 50)
				break;
			final Idler idler = _idlers.get(i);
			while (idler.idleTick() && System.currentTimeMillis() - start < 50)
				;
			}
		// True means the budget ran out, so the Ping posts another Ping at once instead of waiting
		// for the timer.
		return System.currentTimeMillis() - start >= 50;
		}

	public void addIdler(Idler idler)
		{
		_idlers.add(idler);
		}

	public void removeIdler(Idler idler)
		{
		_idlers.remove(idler);
		}

	Timer				_idleCheck;
	ArrayList<Idler>	_idlers	= new ArrayList<Idler>();
	}
