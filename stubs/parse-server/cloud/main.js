// Stand-in that runs the real parse-server for this app's tests and start: the server half of the
// cloud functions the app calls. Each returns a plain string (the app's callbacks are FunctionCallback<String>).

Parse.Cloud.define('SendFeedback', async (request) => {
  const feedback = new Parse.Object('Feedback');
  feedback.set('feedback', request.params.feedback);
  feedback.set('email', request.params.email);
  if (request.user) {
    feedback.set('user', request.user);
  }
  await feedback.save(null, { useMasterKey: true });
  return 'ok';
});

Parse.Cloud.define('RemoveInstallation', async (request) => {
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('installationId', request.params.installationId);
  const installation = await query.first({ useMasterKey: true });
  if (!installation) {
    return 'no installation';
  }
  await installation.destroy({ useMasterKey: true });
  return 'ok';
});

Parse.Cloud.define('SendPush', async (request) => {
  if (!request.user) {
    return 'no user';
  }
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('user', request.user);
  query.notEqualTo('installationId', request.params.installationId);
  await Parse.Push.send({
    where: query,
    data: { action: 'com.velberia.buno.SYNC', sync: true },
  }, { useMasterKey: true });
  return 'ok';
});
