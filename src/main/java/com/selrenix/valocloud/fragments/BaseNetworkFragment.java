package com.selrenix.valocloud.fragments;

import com.selrenix.valocloud.requests.RequestService;
import com.octo.android.robospice.persistence.exception.SpiceException;

	public abstract  class BaseNetworkFragment extends BaseFragment
	{

		protected abstract void showProgress();
		@Override
		protected abstract void hideProgress();

		/**
		 * Success hides the layout's progress bar through closeProgress, while failure calls the
		 * subclass's hideProgress and then handleSpecialNetworkException.
		 */
		public class BaseRequestListener<RESULT> implements RequestService.BaseListener<RESULT>
		{
			/** При получении результата скрываем прогресс **/


			@Override
			public void onRequestSuccess(RESULT result)
			{
				closeProgress();
			}

			/** При ошибке так же скрываем прогресс и передаём исключение в handleSpecialNetworkException **/
			@Override
			public void onRequestFailure(SpiceException e) {
				hideProgress();

				handleSpecialNetworkException(e);
			}
		}

		/**
		 * Does nothing by default. Subclasses override it to react to specific failures.
		 */
		public void handleSpecialNetworkException(Exception e) {

		}

	}
