package com.cyverix.util;

// Rate per second over the last N samples of a growing count.
public class RateMeter {
	private final long[] _times;
	private final long[] _values;
	private int _count = 0;
	private int _next = 0;

	public RateMeter(int samples) {
		_times = new long[samples];
		_values = new long[samples];
	}

	// Records the count now; a count lower than the last one starts the history again.
	public synchronized void add(long value) {
		if (_count > 0 && value < _values[index(1)]) {
			_count = 0;
		}
		_times[_next] = System.nanoTime() / 1000000;
		_values[_next] = value;
		_next = (_next + 1) % _times.length;
		if (_count < _times.length) {
			_count++;
		}
	}

	// Units per second between the oldest and newest sample; 0 if unknown.
	public synchronized long rate() {
		if (_count < 2) {
			return 0;
		}
		int newest = index(1);
		int oldest = index(_count);
		long millis = _times[newest] - _times[oldest];
		long delta = _values[newest] - _values[oldest];
		if (millis <= 0 || delta < 0) {
			return 0;
		}
		return delta * 1000 / millis;
	}

	// Index of the sample "back" places before the next free slot.
	private int index(int back) {
		return (_next - back + _times.length) % _times.length;
	}
}
